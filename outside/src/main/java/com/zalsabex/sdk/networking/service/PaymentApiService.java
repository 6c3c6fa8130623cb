// The part of src/main/java/com/zalsabex/sdk/networking/service/PaymentApiService.java that waits for the Play
// Billing chain (Purchase and SkuDetails of the billing stand-in, CommitReq, PaymentEligibility, TestChannelCommitReq)
// to build: the commit, test-channel commit and eligibility calls. They go back into that class when it does.
package com.zalsabex.sdk.networking.service;

public class PaymentApiService {

  /**
   * Request body that commitTestPurchase hands to HttpClient, built from the current client
   * secret.
   */
  private static RequestBody buildHttpClient() {
    return RequestFactory.INSTANCE.buildRequestBody(getClientSecret(), false);
  }

  /**
   * The task fails with AuthException when the body is not JSON or the result code is not success.
   * Exceptions from executeSync fail the task directly, since there is no continuation.
   */
  public static Task<PaymentEligibility> checkPaymentEligibility(final AccessToken2 accessToken,
                                                                  final String itemId,
                                                                  final SkuDetails skuDetails,
                                                                  final PaymentItem paymentItem,
                                                                  final Integer quantity) {
    return Task.callInBackground(() -> {
      Map params = PaymentEligibilityReqParams.buildRequestParams(accessToken, itemId, quantity, skuDetails, paymentItem);
      String response = new NetworkRequest(NetworkRequest.HttpMethod.GET, params)
        .setPayload(getClientSecret())
        .executeSync(SdkConfig.payEligibilityUrl());

      JSONObject jsonObject;
      try {
        jsonObject = new JSONObject(response);
      } catch (Exception e) {
        throw new AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL);
      }

      // A missing "result" field falls back to ERR_PARSE, so it counts as a failure, never as
      // success.
      int code = jsonObject.optInt("result", ResultCode.ERR_PARSE.getCode());
      if (code != ResultCode.SUCCESS.getCode()) {
        throw new AuthException(ErrorCodeMapper.fromErrorCode(code));
      }

      return new PaymentEligibility(jsonObject, skuDetails);
    });
  }

  public static Task<CommitResp> commitPurchase(final Context context,
                                                 final Purchase purchase,
                                                 final int serverId,
                                                 final int roleId,
                                                 final String payload) {
    // The params are built on the caller's thread before the task starts. An exception from
    // buildCommitParams is therefore thrown synchronously instead of failing the task.
    Map params = CommitReq.buildCommitParams(purchase, serverId, roleId, payload);
    return Task.callInBackground(
      () -> new NetworkRequest(NetworkRequest.HttpMethod.POST, params)
        .setPayload(getClientSecret())
        .executeSync(SdkConfig.googleCommitUrl())
    ).continueWith(task -> {
      if (task.isFaulted() || task.getResult() == null) {
        throw new IOException();
      }
      return CommitResp.parseCommitResponse(task.getResult());
    }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * Needs a current session and access token. Without either, it returns an already failed task
   * with ERROR_TOKEN_SESSION and sends nothing.
   */
  public static Task<CommitResp> commitTestPurchase(final int serverId, final int roleId, final String payload) {
    Session session = Session.getCurrent();
    if (session != null) {
      AccessToken2 token = session.getAccessToken();
      if (token != null) {
        return Task.callInBackground(
          () -> HttpClient.getInstance().sendRequest(
            SdkConfig.testChannelCommitUrl(),
            null,
            TestChannelCommitReq.buildParams(serverId, roleId, payload, session, token),
            true,
            session.getClientSecret(),
            buildHttpClient(),
            false,
            HttpClient.ResponseFormat.FORM
          )
        ).continueWith(task -> CommitResp.parseCommitResponse(task.getResult()));
      }
    }
    return Task.forError(new AuthException(ErrorCode2.ERROR_TOKEN_SESSION));
  }


}
