package prototcp;

public final class Account {
  private Account() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  public interface EAccountOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {
  }
  /**
   * 账号
   */
  public  static final class EAccount extends
      com.google.protobuf.GeneratedMessageLite<
          EAccount, EAccount.Builder> implements
      EAccountOrBuilder {
    private EAccount() {
    }
    public enum Proto
        implements com.google.protobuf.Internal.EnumLite {
      Proto_NONE(0),
      /**
       * <pre>
       * 多点登陆
       * </pre>
       *
       * <code>Proto_MULTILOGIN_NTF = 1 ;</code>
       */
      Proto_MULTILOGIN_NTF(1),
      /**
       * <pre>
       * 无效客户端版本
       * </pre>
       *
       * <code>Proto_INVALID_CLIENT_VERSION_NTF = 2 ;</code>
       */
      Proto_INVALID_CLIENT_VERSION_NTF(2),
      /**
       * <pre>
       * 账号进入黑名单
       * </pre>
       *
       * <code>Proto_ACCOUNT_IN_BLACKLIST_NTF = 3 ;</code>
       */
      Proto_ACCOUNT_IN_BLACKLIST_NTF(3),
      /**
       * <code>Proto_ACCOUNT_LEVEL_UP_NTF = 4 ;</code>
       */
      Proto_ACCOUNT_LEVEL_UP_NTF(4),
      /**
       * <pre>
       * 玩家角色变更
       * </pre>
       *
       * <code>Proto_ACCOUNT_ROLE_CHANGED_NTF = 5 ;</code>
       */
      Proto_ACCOUNT_ROLE_CHANGED_NTF(5),
      UNRECOGNIZED(-1),
      ;

      /**
       * <code>Proto_NONE = 0 ;</code>
       */
      public static final int Proto_NONE_VALUE = 0;
      /**
       * <pre>
       * 多点登陆
       * </pre>
       *
       * <code>Proto_MULTILOGIN_NTF = 1 ;</code>
       */
      public static final int Proto_MULTILOGIN_NTF_VALUE = 1;
      /**
       * <pre>
       * 无效客户端版本
       * </pre>
       *
       * <code>Proto_INVALID_CLIENT_VERSION_NTF = 2 ;</code>
       */
      public static final int Proto_INVALID_CLIENT_VERSION_NTF_VALUE = 2;
      /**
       * <pre>
       * 账号进入黑名单
       * </pre>
       *
       * <code>Proto_ACCOUNT_IN_BLACKLIST_NTF = 3 ;</code>
       */
      public static final int Proto_ACCOUNT_IN_BLACKLIST_NTF_VALUE = 3;
      /**
       * <code>Proto_ACCOUNT_LEVEL_UP_NTF = 4 ;</code>
       */
      public static final int Proto_ACCOUNT_LEVEL_UP_NTF_VALUE = 4;
      /**
       * <pre>
       * 玩家角色变更
       * </pre>
       *
       * <code>Proto_ACCOUNT_ROLE_CHANGED_NTF = 5 ;</code>
       */
      public static final int Proto_ACCOUNT_ROLE_CHANGED_NTF_VALUE = 5;


      @Override
      public final int getNumber() {
        if (this ==UNRECOGNIZED) {
          throw new IllegalArgumentException(
              "Can't get the number of an unknown enum value.");
        }
        return value;
      }

      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static Proto valueOf(int value) {
        return forNumber(value);
      }

      public static Proto forNumber(int value) {
        switch (value) {
          case 0: return Proto_NONE;
          case 1: return Proto_MULTILOGIN_NTF;
          case 2: return Proto_INVALID_CLIENT_VERSION_NTF;
          case 3: return Proto_ACCOUNT_IN_BLACKLIST_NTF;
          case 4: return Proto_ACCOUNT_LEVEL_UP_NTF;
          case 5: return Proto_ACCOUNT_ROLE_CHANGED_NTF;
          default: return null;
        }
      }

      public static com.google.protobuf.Internal.EnumLiteMap<Proto>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static final com.google.protobuf.Internal.EnumLiteMap<
          Proto> internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<Proto>() {
              public Proto findValueByNumber(int number) {
                return Proto.forNumber(number);
              }
            };

      public static com.google.protobuf.Internal.EnumVerifier 
          internalGetVerifier() {
        return ProtoVerifier.INSTANCE;
      }

      private static final class ProtoVerifier implements 
           com.google.protobuf.Internal.EnumVerifier { 
              static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new ProtoVerifier();
              @Override
              public boolean isInRange(int number) {
                return Proto.forNumber(number) != null;
              }
            };

      private final int value;

      private Proto(int value) {
        this.value = value;
      }
    }

    public enum ErrCode
        implements com.google.protobuf.Internal.EnumLite {
      ErrCode_SUSS(0),
      UNRECOGNIZED(-1),
      ;

      /**
       * <code>ErrCode_SUSS = 0 ;</code>
       */
      public static final int ErrCode_SUSS_VALUE = 0;


      @Override
      public final int getNumber() {
        if (this ==UNRECOGNIZED) {
          throw new IllegalArgumentException(
              "Can't get the number of an unknown enum value.");
        }
        return value;
      }

      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static ErrCode valueOf(int value) {
        return forNumber(value);
      }

      public static ErrCode forNumber(int value) {
        switch (value) {
          case 0: return ErrCode_SUSS;
          default: return null;
        }
      }

      public static com.google.protobuf.Internal.EnumLiteMap<ErrCode>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static final com.google.protobuf.Internal.EnumLiteMap<
          ErrCode> internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<ErrCode>() {
              public ErrCode findValueByNumber(int number) {
                return ErrCode.forNumber(number);
              }
            };

      public static com.google.protobuf.Internal.EnumVerifier 
          internalGetVerifier() {
        return ErrCodeVerifier.INSTANCE;
      }

      private static final class ErrCodeVerifier implements 
           com.google.protobuf.Internal.EnumVerifier { 
              static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new ErrCodeVerifier();
              @Override
              public boolean isInRange(int number) {
                return ErrCode.forNumber(number) != null;
              }
            };

      private final int value;

      private ErrCode(int value) {
        this.value = value;
      }
    }


  
    public static EAccount parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static EAccount parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static EAccount parseFrom(com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static EAccount parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static EAccount parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static EAccount parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static EAccount parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static EAccount parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static EAccount parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseDelimitedFrom(
          DEFAULT_INSTANCE, input);
    }
    public static EAccount parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseDelimitedFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static EAccount parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static EAccount parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(EAccount prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * 账号
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          EAccount, Builder> implements
        EAccountOrBuilder {
      // Construct using Account.EAccount.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new EAccount();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
          String info =
              "\u0000\u0000";
          return newMessageInfo(DEFAULT_INSTANCE, info, null);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<EAccount> parser = PARSER;
          if (parser == null) {
            synchronized (EAccount.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<EAccount>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return (byte) 1;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          return null;
        }
      }
      throw new UnsupportedOperationException();
    }


    private static final EAccount DEFAULT_INSTANCE;
    static {
      EAccount defaultInstance = new EAccount();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        EAccount.class, defaultInstance);
    }

    static EAccount defaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static EAccount getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<EAccount> PARSER;

    public static com.google.protobuf.Parser<EAccount> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
}
