/*
 * Gathers the integer codes of a voice engine's API into nested classes, one per kind of value,
 * such as channel states, server regions, result codes, events and AI agent states. Every value is
 * a static final int initialised with a literal, so each is a compile-time constant that the Java
 * compiler copies into any class reading it; a changed number here reaches other classes only when
 * they are recompiled. The nested classes hold no state and no methods and act as namespaces, read
 * as FFVoiceConst.Group.CONSTANT. All codes are plain ints, so nothing stops a value of one group
 * from being passed where another group is expected.
 */
package com.FF.voiceengine;

/**
 * Holds no fields or methods of its own; only the nested classes carry values.
 */
public class FFVoiceConst {
    
    /**
     * Five sequential states from 0 to 4; the names separate leaving a single channel (2) from
     * leaving all channels (3), the same split the event group makes with codes 4 and 5.
     */
    public class ChannelState {
        public static final int CHANNEL_STATE_JOINIING   = 0;
        public static final int CHANNEL_STATE_JOINED     = 1;
        public static final int CHANNEL_STATE_LEAVING_ONE    = 2;
        public static final int CHANNEL_STATE_LEAVING_ALL = 3;
        public static final int CHANNEL_STATE_LEAVED     = 4;
    }

    /**
     * Region identifiers fall in two bands: 2 to 16 for fixed regions, and 10000 and 10001 for the
     * custom address and the adaptive default, which stay clear of the region band. No constant in
     * this class has the value 0 or 1.
     */
    public class FFVoice_RTC_SERVER_REGION {
        /**
         * Only the choice of a custom address is coded here; the address itself is not held in
         * this class.
         */
        public static final int RTC_EXT_SERVER = 10000;/**<自定义服务器地址*/

        /**
         * Fixed regions take one number each from 2 to 16; declaration order differs from numeric
         * order at the start (4 comes before 2 and 3), so look regions up by value.
         */
        public static final int RTC_KR_SERVER = 4;
        public static final int RTC_US_SERVER = 2;
        public static final int RTC_SG_SERVER = 3;
        public static final int RTC_AU_SERVER = 5;
        public static final int RTC_DE_SERVER = 6;
        public static final int RTC_BR_SERVER = 7;
        public static final int RTC_IN_SERVER = 8;
        public static final int RTC_JP_SERVER = 9;
        public static final int RTC_IE_SERVER = 10;
        public static final int RTC_USW_SERVER = 11;
        public static final int RTC_USM_SERVER = 12;
        public static final int RTC_CA_SERVER = 13;
        public static final int RTC_LON_SERVER = 14;
        public static final int RTC_FRA_SERVER = 15;
        public static final int RTC_DXB_SERVER = 16;
        
        public static final int RTC_DEFAULT_SERVER = 10001;/**<本地SDK，自适应最佳节点*/
    };

    /**
     * Only two modes are defined, so any int other than 0 or 1 matches neither.
     */
    public class ChannelAudioMode {
        public static final int CHANNEL_AUDIO_MODE_CALL        = 0;
        public static final int CHANNEL_AUDIO_MODE_HQ_MUSIC    = 1;
    }

    /**
     * Role codes run from 0 to 6; 0 carries no permissions, so a zero role, which is also the
     * default of an unassigned int field, reads as no rights rather than as a talker role.
     */
    public class FFVoiceUserRole
    {
        public static final int FFVoice_USER_NONE           = 0;   //用户不具备权限
        public static final int FFVoice_USER_TALKER_FREE    = 1;   //用户为自由麦权限，权限较高，用于集群，默认开启
        public static final int FFVoice_USER_TALKER_ON_DEMAND  = 2;   //用户为抢麦权限，权限较高
        public static final int FFVoice_USER_LISTENER       = 3;   //用户为普通听众权限（观众）
        public static final int FFVoice_USER_COMMANDER  = 4;   //用户为调度权限，权限较高
        public static final int FFVoice_USER_HOST           = 5;   //用户为主持人权限，权限较高
        public static final int FFVoice_USER_GUSET          = 6;   //用户为嘉宾权限，权限较高，用于连麦
    };

    /**
     * Kick reasons start at 1, so a value of 0 matches no reason in this table.
     */
    public class FFVoiceKickReason
    {
        public static final int FFVoice_KICK_ADMIN       = 1;      //管理员踢人
        public static final int FFVoice_KICK_RELOGIN     = 2;      //重复登陆
    };

    /**
     * 掉线时跨地域重连，是否选择做服务器所属区域的校验
     */
    public class FFVoiceAreaOption
    {
        /**
         * The two values act as a two-way switch; no third area option is defined.
         */
        public static final int FFVoice_AREA_OPT_DEFAULT     = 0;    //默认的，保持掉线重连私有化区域不变
        public static final int FFVoice_AREA_OPT_GET_ALL     = 1;    //跨地域掉线重连，支持多个服务器的场景
    }

    /**
     * Result codes: 0 is success and every other code here is negative, so a sign test (result <
     * 0) separates failure from success. Codes are banded by hundreds: general API and channel
     * errors from -1 to -20, service, file, upload and report errors in the -100s, audio capture
     * errors in the -200s, mic-grab errors in the -300s, mic-invite errors in the -400s, a
     * whitelist error at -501, and -1000 as the catch-all.
     */
    public class FFVoiceErrorCode {
        public static final int FFVoice_SUCCESS                     = 0;        //成功
        public static final int FFVoice_ERROR_API_NOT_SUPPORTED     = -1;       //api不支持
        public static final int FFVoice_ERROR_INVALID_PARAM         = -2;       //参数无效
        public static final int FFVoice_ERROR_ALREADY_INIT          = -3;       //已经初始化
        public static final int FFVoice_ERROR_NOT_INIT              = -4;       //未初始化
        public static final int FFVoice_ERROR_CHANNEL_EXIST         = -5;       //频道已经存在
        public static final int FFVoice_ERROR_CHANNEL_NOT_EXIST     = -6;       //频道未找到
        public static final int FFVoice_ERROR_WRONG_STATE           = -7;       //状态错误
        public static final int FFVoice_ERROR_NOT_ALLOWED_MOBILE_NETWROK  = -8; //不允许移动网络
        public static final int FFVoice_ERROR_WRONG_CHANNEL_MODE    = -9;       //延迟模式错误
        public static final int FFVoice_ERROR_TOO_MANY_CHANNELS     = -10;      //超过最大频道限制
        public static final int FFVoice_ERROR_TOKEN_ERROR           = -11;      //Token错误
        public static final int FFVoice_ERROR_NOT_IN_CHANNEL        = -12;      //不在频道内
        public static final int FFVoice_ERROR_BE_KICK               = -13;      //被踢
        public static final int FFVoice_ERROR_AREA_NOT_SUPPORT      = -20;      //服务器区域不支持

        public static final int FFVoice_ERROR_MEMORY_OUT            = -100;       //内存不足
        public static final int FFVoice_ERROR_START_FAILED          = -101;       //开启失败
        public static final int FFVoice_ERROR_STOP_FAILED           = -102;       //停止失败
        public static final int FFVoice_ERROR_ILLEGAL_SDK           = -103;       //SDK授权失败，用于进行个性化定制的用户
        public static final int FFVoice_ERROR_SERVER_INVALID        = -104;       //服务器地址无效
        public static final int FFVoice_ERROR_NETWORK_ERROR         = -105;       //网络错误，仅在进行音频文件推流时会抛出该错误码
        public static final int FFVoice_ERROR_SERVER_INTER_ERROR    = -106;       //用户请求失败错误，主要是http请求失败
        public static final int FFVoice_ERROR_QUERY_RESTAPI_FAIL    = -107;       //请求restapi失败
        public static final int FFVoice_ERROR_USER_ABORT            = -108;       //操作过于频繁被终止，用户请求太快
        public static final int FFVoice_ERROR_SEND_MESSAGE_FAIL     = -109;       //send message错误
        /**
         * -116 is declared ahead of -114 and -115; declaration order has no effect on the values,
         * so match codes by number.
         */
        public static final int FFVoice_ERROR_UPLOAD_REPORT_AUDIO_FAIL  = -116;   //上报航迹录制失败
        public static final int FFVoice_ERROR_CREATE_FILE_FAIL        = -114;     //创建文件失败
        public static final int FFVoice_ERROR_FUNCTION_NOT_OPEN       = -115;     //功能未开启
        public static final int FFVoice_ERROR_UPLOAD_LOG_TIMEOUT      = -117;     //日志上传网络超时
        public static final int FFVoice_ERROR_UPLOAD_LOG_FILE_ERROR   = -118;     //打开文件失败，请检查文件路径是否存在
        public static final int FFVoice_ERROR_UPLOAD_LOG_NETWORK_ERROR= -119;     //网络错误
        public static final int FFVoice_ERROR_UPLOAD_LOG_SERVER_ERROR = -120;     //日志上传服务器错误
        public static final int FFVoice_ERROR_REPORT_USER_NO_AUDIO    = -121;     //上报用户录制文件中不存在目标音频
        public static final int FFVoice_ERROR_REPORT_USER_NO_RECENT_AUDIO = -122; //上报用户录制文件中不存在时间段内的音频

        /**
         * Capture errors run from -201 to -205; only -205 is marked as iOS-specific by its
         * comment.
         */
        public static final int FFVoice_ERROR_REC_INIT_FAILED        = -201;    //音频采集初始化失败
        public static final int FFVoice_ERROR_REC_NO_PERMISSION      = -202;    //无录音权限
        public static final int FFVoice_ERROR_REC_NO_DATA            = -203;    //未检测到录制设备
        public static final int FFVoice_ERROR_REC_OTHERS             = -204;    //录制设备出现其他错误
        public static final int FFVoice_ERROR_REC_PERMISSION_UNDEFINED    = -205; //未定义权限(iOS)

        public static final int FFVoice_ERROR_GRABMIC_FULL           = -301;   //抢麦满
        public static final int FFVoice_ERROR_GRABMIC_HASEND         = -302;   //结束抢占

        public static final int FFVoice_ERROR_INVITEMIC_NOUSER       = -401;   //不存在用户
        public static final int FFVoice_ERROR_INVITEMIC_OFFLINE      = -402;   //用户不在线
        public static final int FFVoice_ERROR_INVITEMIC_REJECT       = -403;   //用户拒绝连麦
        public static final int FFVoice_ERROR_INVITEMIC_TIMEOUT      = -404;   //请求超时

        public static final int FFVoice_ERROR_WHITE_SOMEUSER_ABNORMAL  = -501; //部分用户不存在
        /**
         * Sits far below every other code, outside all the banded ranges.
         */
        public static final int FFVoice_ERROR_UNKNOWN                 = -1000;//未知错误
    };

    /**
     * Event codes are not declared in numeric order: 13 and 14 come first, then 1000, then 0
     * onward. Values must stay distinct; if two shared a number, a switch listing both as case
     * labels would not compile and a lookup by value could not tell them apart. In every OK/FAILED
     * (or SUCCESS/FAILED) pair here the failed code is the OK code plus one, e.g. JOIN_OK 2 and
     * JOIN_FAILED 3.
     */
    public class FFVoiceEvent {
        public static final int FFVoice_EVENT_BGM_FAILED             = 14;  //音乐文件播放错误
        public static final int FFVoice_EVENT_BGM_STOPPED            = 13;  //音乐文件已经播放完毕
        /**
         * 1000 lies far above every other event code (the next highest is 91), so it cannot be
         * mistaken for an ordinary event.
         */
        public static final int FFVoice_EVENT_EOF                    = 1000;//所有事件均结束了
        public static final int FFVoice_EVENT_INIT_OK                = 0;
        public static final int FFVoice_EVENT_INIT_FAILED            = 1;
        public static final int FFVoice_EVENT_JOIN_OK                = 2;
        public static final int FFVoice_EVENT_JOIN_FAILED            = 3;
        public static final int FFVoice_EVENT_LEAVED_ONE             = 4;
        public static final int FFVoice_EVENT_LEAVED_ALL             = 5;
        public static final int FFVoice_EVENT_PAUSED                 = 6;
        public static final int FFVoice_EVENT_RESUMED                = 7;
        public static final int FFVoice_EVENT_SPEAK_SUCCESS          = 8;
        public static final int FFVoice_EVENT_SPEAK_FAILED           = 9;
        public static final int FFVoice_EVENT_RECONNECTING           = 10;
        public static final int FFVoice_EVENT_RECONNECTED            = 11;
        public static final int FFVoice_EVENT_REC_PERMISSION_STATUS  = 12;//录音设备相关错误

        /**
         * In every ON/OFF pair in this group the OFF code is the ON code plus one, e.g. 23 and 24;
         * 22 stands alone as a level report.
         */
        public static final int FFVoice_EVENT_MY_MIC_LEVEL           = 22;//自己麦克风录音电平回调
        public static final int FFVoice_EVENT_MIC_CTR_ON             = 23;//麦克风控制事件
        public static final int FFVoice_EVENT_MIC_CTR_OFF            = 24;
        public static final int FFVoice_EVENT_SPEAKER_CTR_ON         = 25;//扬声器控制事件
        public static final int FFVoice_EVENT_SPEAKER_CTR_OFF        = 26;
        public static final int FFVoice_EVENT_LISTEN_OTHER_ON        = 27;//听他人
        public static final int FFVoice_EVENT_LISTEN_OTHER_OFF       = 28;

        /**
         * Events about other users (16 to 21) are declared after 22 to 28 although their values
         * are lower.
         */
        public static final int FFVoice_EVENT_OTHERS_MIC_ON          = 16;//用户发言事件
        public static final int FFVoice_EVENT_OTHERS_MIC_OFF         = 17;
        public static final int FFVoice_EVENT_OTHERS_SPEAKER_ON      = 18;//用户听语音事件
        public static final int FFVoice_EVENT_OTHERS_SPEAKER_OFF     = 19;
        public static final int FFVoice_EVENT_OTHERS_VOICE_ON        = 20;//音量变化事件
        public static final int FFVoice_EVENT_OTHERS_VOICE_OFF       = 21;

        public static final int FFVoice_EVENT_LOCAL_MIC_ON           = 29;//本地禁用和启用麦克风
        public static final int FFVoice_EVENT_LOCAL_MIC_OFF          = 30;
        public static final int FFVoice_EVENT_LOCAL_SPEAKER_ON       = 31;//本地禁用和启用扬声器
        public static final int FFVoice_EVENT_LOCAL_SPEAKER_OFF      = 32;

        /**
         * Mic-grab events span 33 to 46: start/stop and request/release result pairs, a queued
         * state (39) between the request and release pairs, then channel-wide notices from 42 on.
         */
        public static final int FFVoice_EVENT_GRABMIC_START_OK       = 33;//申请发言，事件结果
        public static final int FFVoice_EVENT_GRABMIC_START_FAILED   = 34;
        public static final int FFVoice_EVENT_GRABMIC_STOP_OK        = 35;
        public static final int FFVoice_EVENT_GRABMIC_STOP_FAILED    = 36;
        public static final int FFVoice_EVENT_GRABMIC_REQUEST_OK     = 37;//申请发言，本地消息
        public static final int FFVoice_EVENT_GRABMIC_REQUEST_FAILED = 38;
        public static final int FFVoice_EVENT_GRABMIC_REQUEST_WAIT   = 39;//抢麦排对
        public static final int FFVoice_EVENT_GRABMIC_RELEASE_OK     = 40;
        public static final int FFVoice_EVENT_GRABMIC_RELEASE_FAILED = 41;

        public static final int FFVoice_EVENT_GRABMIC_ENDMIC          = 42;//抢麦被结束，本地收到
        public static final int FFVoice_EVENT_GRABMIC_NOTIFY_START    = 43;//用户开启抢麦，频道内广播
        public static final int FFVoice_EVENT_GRABMIC_NOTIFY_STOP     = 44;//用户结束抢麦，频道内广播
        public static final int FFVoice_EVENT_GRABMIC_NOTIFY_HASMIC   = 45;//被迫转自由麦通知，频道内广播
        public static final int FFVoice_EVENT_GRABMIC_NOTIFY_NOMIC    = 46;//抢麦权限切换为听众通知，频道内广播

        /**
         * Mic-invite events span 47 to 59: four result pairs, then talk-permission notices (55,
         * 56) and call, answer and cancel notices (57 to 59).
         */
        public static final int FFVoice_EVENT_INVITEMIC_SETOPT_OK         = 47;//设置连麦操作权限，事件结果
        public static final int FFVoice_EVENT_INVITEMIC_SETOPT_FAILED     = 48;
        public static final int FFVoice_EVENT_INVITEMIC_REQUEST_OK        = 49;//请求连麦，事件结果
        public static final int FFVoice_EVENT_INVITEMIC_REQUEST_FAILED    = 50;
        public static final int FFVoice_EVENT_INVITEMIC_RESPONSE_OK       = 51;//连麦请求回复，事件结果
        public static final int FFVoice_EVENT_INVITEMIC_RESPONSE_FAILED   = 52;
        public static final int FFVoice_EVENT_INVITEMIC_STOP_OK           = 53;//终止连麦，事件结果
        public static final int FFVoice_EVENT_INVITEMIC_STOP_FAILED       = 54;
        public static final int FFVoice_EVENT_INVITEMIC_CAN_TALK          = 55;//可以连麦通知
        public static final int FFVoice_EVENT_INVITEMIC_CANNOT_TALK       = 56;//不可以连麦通知

        public static final int FFVoice_EVENT_INVITEMIC_NOTIFY_CALL       = 57;//连麦呼叫消息通知
        public static final int FFVoice_EVENT_INVITEMIC_NOTIFY_ANSWER     = 58;//连麦应答消息通知
        public static final int FFVoice_EVENT_INVITEMIC_NOTIFY_CANCEL     = 59;//取消连麦通知

        public static final int FFVoice_EVENT_SEND_MESSAGE_RESULT         = 60;//发送消息结果通知
        public static final int FFVoice_EVENT_MESSAGE_NOTIFY              = 61;//接收消息通知

        public static final int FFVoice_EVENT_SET_WHITE_USER_LIST_OK      = 62;//设置白名单列表，操作结果
        public static final int FFVoice_EVENT_SET_WHITE_USER_LIST_FAILED  = 63;

        public static final int FFVoice_EVENT_KICK_RESULT                 = 64;//踢人，操作结果
        public static final int FFVoice_EVENT_KICK_NOTIFY                 = 65;//被踢通知
        public static final int FFVoice_EVENT_FAREND_VOICE_LEVEL          = 66;

        public static final int FFVoice_EVENT_OTHERS_BE_KICKED            = 67;

        public static final int FFVoice_EVENT_SPEAK_RECORD_ON             = 68;//启动录制和暂停录制事件
        public static final int FFVoice_EVENT_SPEAK_RECORD_OFF            = 69;
        public static final int FFVoice_EVENT_SPEAK_RECORD_RESET          = 70;

        public static final int FFVoice_EVENT_EFFECT_PLAY_COMPLETE        = 71;//音效播放完成事件

        public static final int FFVoice_EVENT_SWITCH_OUTPUT               = 75;//通知是否正确打开对应的扬声器设备
        public static final int FFVoice_EVENT_CHECK_DEVICE_MUTE_RESULT    = 76;//通知设备是否被静音

        public static final int FFVoice_EVENT_REPORT_AUDIO                = 78;//开始录音
        public static final int FFVoice_EVENT_SEND_REPORT_REQ_ACK         = 79;//录音上传收到ack响应事件,录音上传是否成功需以此事件和下面事件为准

        public static final int FFVoice_EVENT_REPORT_AUDIO_SERVER_NOTIFY  = 80;//录音上传成功通知，拿到文件url，可以点播下载录音片段
        public static final int FFVoice_EVENT_REPORT_AUDIO_MASK_NOTIFY    = 81;//收到用户上传的录音片段被屏蔽事件

        public static final int FFVoice_EVENT_REPORT_USER_AUDIO_FAILED    = 82;//上报的某个用户音频片段失败事件

        /**
         * 91 pairs with 90 by name, the request (REQ) and its received reply (RSP).
         */
        public static final int FFVoice_EVENT_SEND_INTERRUPT_AIAGENT_REQ  = 90;//发起打断AIAgent应答事件回调,收到应答ack事件后才能再次发起打断
        public static final int FFVoice_EVENT_RECV_INTERRUPT_AIAGENT_RSP  = 91;

    };

    /**
     * Broadcast kinds run from 0 to 4; 0 means none, mic-grab uses a get/free pair (1, 2) and
     * mic-invite a connect/disconnect pair (3, 4).
     */
    public class FFVoiceBroadcast {
        public static final int FFVoice_BROADCAST_NONE                      = 0;//默认
        public static final int FFVoice_BROADCAST_GRABMIC_BROADCAST_GETMIC  = 1;//抢麦获取麦克风
        public static final int FFVoice_BROADCAST_GRABMIC_BROADCAST_FREEMIC = 2;//抢麦释放麦克风
        public static final int FFVoice_BROADCAST_INVITEMIC_BROADCAST_CONNECT= 3;//请求连麦创建连接
        public static final int FFVoice_BROADCAST_INVITEMIC_BROADCAST_DISCONNECT = 4;//请求连麦断开连接
    };

    /**
     * The flags are distinct powers of two (1, 2, 4), so they combine with bitwise OR and are
     * tested with AND: Remote | Mix = 1 | 4 = 5, and 5 & Record = 0 shows Record is not among the
     * set flags. The literals carry extra leading zeros but still fit in an int.
     */
    public class FFVoicePcmCallBackFlag {
        public static final int PcmCallbackFlag_Remote   = 0x0000000001;//远端回调数据
        public static final int PcmCallbackFlag_Record   = 0x0000000002;//本地录音回调数据
        public static final int PcmCallbackFlag_Mix      = 0x0000000004;//本地录音、远端回调数据混流后的数据
    };

    /**
     * @ingroup FFVoice_aiagent_status
     * @brief 当前ai agent状态
     * @details
     * aiagent 状态:
    */
    public class FFVoiceAIAgentStatus {
        /**
         * Status codes run from 0 to 7; 0 is unknown, also the value of an int field before it is
         * assigned.
         */
        public static final int AIAGENT_STATUS_UNKNOWN = 0;///< 未知状态
        public static final int AIAGENT_STATUS_JOINED = 1; ///< agent已加入频道
        public static final int AIAGENT_STATUS_LISTENNING = 2;///< agent等待用户说话
        public static final int AIAGENT_STATUS_THINKING = 3; ///< 等待模型返回
        public static final int AIAGENT_STATUS_INTERRUPTED = 4;///< 模型返回被打断
        public static final int AIAGENT_STATUS_SPEAKING = 5;///< agent正在说话
        public static final int AIAGENT_STATUS_SPEAK_OVER = 6; ///< agent说话结束
        public static final int AIAGENT_STATUS_EXCEPTION = 7;///< agent异常
    };

    /**
     * @ingroup FFVoice_aiagent_result_type
     * @brief ai 事件中，asr或者llm的识别结果.
     * @details
     * 识别结果类型:
    */
    public class FFVoiceAIAgentResultType {
        /**
         * Only 1 and 2 name a real source of a result; 0 marks an unknown type.
         */
        public static final int AIAGENT_RESULT_TYPE_UNKNOWN = 0;///< 未知类型
        public static final int AIAGENT_RESULT_TYPE_ASR = 1;///< asr识别结果(用户语音识别)
        public static final int AIAGENT_RESULT_TYPE_LLM = 2;///< llm识别结果(模型生成内容识别)
    };

    /**
     * @ingroup FFVoice_aiagent_interrupt_reason
     * @brief 请求打断ai agent调用时的原因
     * @details
     * 打断ai agent的原因:
    */
    public class FFVoiceAIAgentInterruptReason {
        /**
         * Reason 0 is unknown; 1 to 3 separate where the interrupt came from: the user's voice,
         * the client, or the server.
         */
        public static final int AIAGENT_INTERRUPT_REASON_UNKNOWN = 0;///< 未知类型
        public static final int AIAGENT_INTERRUPT_REASON_VOICE = 1;///< 用户说话打断，即模型处理后，用户开始说话
        public static final int AIAGENT_INTERRUPT_REASON_FORCE = 2;///< 客户端强制要求打断，调用退出房间时会也会触发低延时打断
        public static final int AIAGENT_INTERRUPT_REASON_SERVER = 3;///< 服务端端强制要求打断，超时未说话时
    };
}
