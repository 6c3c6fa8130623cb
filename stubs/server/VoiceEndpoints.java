// Stand-in for the voice chat's login server: /MajorLogin takes the AES-encrypted CSMajorLoginReq, hands out a
// token for the account and the address of the signaling stand-in (VoiceSignaling) on 127.0.0.1; /LogEvent takes
// the encrypted events, listed twice as the report addresses (a main and a backup). An app without a key is refused.
package server;

import app.voip.util.AesCipher;

import common.Sdk;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import renviro.Http;

public final class VoiceEndpoints {
    /** The events posted to /LogEvent, decrypted. */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    private VoiceEndpoints() {
    }

    static void install(StandInServer s) {
        s.register("/MajorLogin", request -> {
            Http.CSMajorLoginReq login = Http.CSMajorLoginReq.parseFrom(AesCipher.decrypt(request.bytes));
            if (login.getAppKey().isEmpty() || login.getAccountId().isEmpty()) {
                return new StandInServer.Reply(401, "text/plain", "unknown app or account");
            }
            String token = UUID.randomUUID().toString();
            VoiceSignaling signaling = VoiceSignaling.start();
            signaling.tokens.put(token, login.getAccountId());
            Http.CSMajorLoginResp resp = Http.CSMajorLoginResp.newBuilder()
                    .setToken(token)
                    .setVoiceServiceAddress("127.0.0.1:" + signaling.port())
                    .setSdkParams(Sdk.SDKParams.newBuilder()
                            .setEventParams(Sdk.SDKEventParams.newBuilder().setEnable(true).addAddressList(s.url()).addAddressList(s.url()).setAudioQualityUploadInternalMs(8000))
                            .setTcpParams(Sdk.SDKTcpParams.newBuilder().setHeartbeatInternal(3000).setTimeout(5000).setRetryDelayMs(1000).setMaxRetryDelayMs(10000)))
                    .build();
            return new StandInServer.Reply(200, "application/octet-stream", AesCipher.encrypt(resp.toByteArray()));
        });
        s.register("/LogEvent", request -> {
            events.add(new String(AesCipher.decrypt(request.bytes), StandardCharsets.UTF_8));
            return StandInServer.Reply.json("{}");
        });
    }
}
