/*
 * Client for the payment backend: channel and pricing lookups, event and rebate calls, eligibility
 * checks and purchase commits. Most methods run a NetworkRequest on a Bolts background thread,
 * attach the active session's client secret with setPayload, and parse the reply in a continuation
 * on the background executor, where a faulted request or a null body is replaced by a bare
 * IOException. getClientSecret reads Session.getActiveSession() each time, so a session must be
 * active when the background work runs. getPaymentChannels is the one multi-step path: it branches
 * on payment mode and rebate id and, for rebate id -1, makes a second rebate request to name
 * denominations.
 */
package com.zalsabex.sdk.networking.service;

import okhttp3.RequestBody;

import errors.AuthException;

import bolts.Task;

import token.AccessToken2;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.ErrorCodeMapper;
import com.zalsabex.sdk.networking.HttpClient;
import com.zalsabex.sdk.networking.NetworkRequest;
import com.zalsabex.sdk.networking.RequestFactory;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.zalsabex.sdk.networking.model.CommitReq;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.EventCancelResp;
import com.zalsabex.sdk.networking.model.EventInitResp;
import com.zalsabex.sdk.networking.model.EventPricingResp;
import com.zalsabex.sdk.networking.model.LessIsMoreEventsResp;
import com.zalsabex.sdk.networking.model.PaymentEligibility;
import com.zalsabex.sdk.networking.model.RebatesResp;
import com.zalsabex.sdk.networking.model.TestChannelCommitReq;
import com.ixtefen.pay.android.ErrorCode2;
import com.ixtefen.pay.android.PaymentItem;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGRebateOptionsRequest;
import com.ixtefen.pay.android.data.PaymentEligibilityReqParams;
import com.ixtefen.pay.android.helper.PaymentChannelUtils;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PaymentApiService {

  /** The outcome of a call answered through a plugin callback: its data, or the error that ended it. */
  public static class ApiResponse {
    private final Object data;
    private final ErrorCode2 errorCode;
    private final Exception exception;

    public ApiResponse(Object data, ErrorCode2 errorCode, Exception exception) {
      this.data = data;
      this.errorCode = errorCode;
      this.exception = exception;
    }

    /**
     * Success depends on errorCode alone; data and exception are not consulted, and a null
     * errorCode counts as failure.
     */
    public boolean isSuccess() { return errorCode == ErrorCode2.SUCCESS; }
    public Object getData() { return data; }
    public ErrorCode2 getErrorCode() { return errorCode; }
    public Exception getException() { return exception; }
  }

  /**
   * Loads the channels for items in payment mode 1 and parses them against the item's rebate id.
   */
  private static Task<ChannelsResp> fetchChannels(final PaymentItem item, final Map payload) {
    return Task.callInBackground(
      () -> new NetworkRequest(NetworkRequest.HttpMethod.GET, payload)
        .setPayload(getClientSecret())
        .executeSync(SdkConfig.optionsUrl())
    ).continueWith(task -> {
      // A faulted request and a null body both end as a bare IOException, so the original cause
      // does not reach the caller; the other NetworkRequest methods here follow the same rule.
      if (task.isFaulted() || task.getResult() == null) {
        throw new IOException();
      }
      return ChannelsResp.parseChannelsWithRebates(task.getResult(), item.getParams().getRebateId());
    }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * Read at call time, so each request uses whichever session is current then;
   * Session.getActiveSession() must be non-null.
   */
  private static String getClientSecret() {
    return Session.getActiveSession().getClientSecret();
  }

  /**
   * Builds a request body from the current client secret through RequestFactory;
   * commitTestPurchase passes it as the sixth sendRequest argument.
   */
  private static RequestBody buildHttpClient() {
    return RequestFactory.INSTANCE.createBody(getClientSecret(), false);
  }

  /**
   * POSTs the caller's map to the cancel URL and parses the reply with EventCancelResp.
   */
  public static Task<EventCancelResp> cancelEvent(final Map payload) {
    return Task.callInBackground(
      () -> new NetworkRequest(NetworkRequest.HttpMethod.POST, payload)
        .setPayload(getClientSecret())
        .executeSync(SdkConfig.payCancelUrl())
    ).continueWith(task -> {
      if (task.isFaulted() || task.getResult() == null) {
        throw new IOException();
      }
      return EventCancelResp.parseCancelResponse(task.getResult());
    }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * POSTs the caller's map to the init URL and parses the reply with EventInitResp.
   */
  public static Task<EventInitResp> initEvent(final Map payload) {
    return Task.callInBackground(
      () -> new NetworkRequest(NetworkRequest.HttpMethod.POST, payload)
        .setPayload(getClientSecret())
        .executeSync(SdkConfig.payInitUrl())
    ).continueWith(task -> {
      if (task.isFaulted() || task.getResult() == null) {
        throw new IOException();
      }
      return EventInitResp.parseInitResponse(task.getResult());
    }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * Unlike the Task-based methods, this does no parsing; the callback receives the raw response
   * string.
   */
  public static void postWithCallback(final NetworkRequest.StringCallback callback, final Map data) {
    new NetworkRequest(NetworkRequest.HttpMethod.POST, data)
      .setPayload(getClientSecret())
      .executeAsync(SdkConfig.rebatesRedeemUrl(), callback);
  }

  /**
   * Builds the params and runs the GET on the background thread, faulting the task with an
   * AuthException instead of the IOException used elsewhere.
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
        // A null response also fails here and becomes the same parse error.
        jsonObject = new JSONObject(response);
      } catch (Exception e) {
        throw new AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL);
      }

      // A reply without "result" defaults to ERR_PARSE's code and is therefore rejected; any code
      // other than SUCCESS faults the task with the ErrorCode2 that ErrorCodeMapper.fromErrorCode
      // gives for it.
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
    // The params are built on the caller's thread before the background work starts, so an
    // exception from CommitReq.buildCommitParams reaches the caller directly instead of faulting
    // the task.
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
   * Checks session and token up front and returns an already-faulted task with ERROR_TOKEN_SESSION
   * when either is missing, without any network call.
   */
  public static Task<CommitResp> commitTestPurchase(final int serverId, final int roleId, final String payload) {
    Session session = Session.getActiveSession();
    if (session != null) {
      AccessToken2 token = session.getAccessToken();
      if (token != null) {
        // onSuccess parses only a successful send; a faulted send keeps its own exception, unlike
        // the IOException rule of the NetworkRequest methods.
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
        ).onSuccess(task -> CommitResp.parseCommitResponse(task.getResult()));
      }
    }
    return Task.forError(new AuthException(ErrorCode2.ERROR_TOKEN_SESSION));
  }


  /**
   * GETs the event pricing URL with the caller's map and parses the reply with EventPricingResp.
   */
  public static Task<EventPricingResp> getEventPricing(final Map payload) {
    return Task.callInBackground(
      () -> new NetworkRequest(NetworkRequest.HttpMethod.GET, payload)
        .setPayload(getClientSecret())
        .executeSync(SdkConfig.eventPricingUrl())
    ).continueWith(task -> {
      if (task.isFaulted() || task.getResult() == null) {
        throw new IOException();
      }
      return EventPricingResp.parsePricing(task.getResult());
    }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * GETs the event config URL and parses the reply with LessIsMoreEventsResp.
   */
  public static Task<LessIsMoreEventsResp> getLessIsMoreEvents(final Map payload) {
    return Task.callInBackground(
      () -> new NetworkRequest(NetworkRequest.HttpMethod.GET, payload)
        .setPayload(getClientSecret())
        .executeSync(SdkConfig.eventConfigUrl())
    ).continueWith(task -> {
      if (task.isFaulted() || task.getResult() == null) {
        throw new IOException();
      }
      return LessIsMoreEventsResp.parse(task.getResult());
    }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * GETs the rebates info URL and parses the reply with RebatesResp.
   */
  public static Task<RebatesResp> getRebates(final Map payload) {
    return Task.callInBackground(
      () -> new NetworkRequest(NetworkRequest.HttpMethod.GET, payload)
        .setPayload(getClientSecret())
        .executeSync(SdkConfig.rebatesInfoUrl())
    ).continueWith(task -> {
      if (task.isFaulted() || task.getResult() == null) {
        throw new IOException();
      }
      return RebatesResp.parse(task.getResult());
    }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * Payment mode 1 goes to fetchChannels; every other mode reads the pricing URL and
   * post-processes the channels according to the item's rebate id.
   */
  public static Task<ChannelsResp> getPaymentChannels(final Context context,
                                                       final PaymentItem paymentItem,
                                                       final Map params) {
    if (paymentItem.getParams().getPaymentMode() == 1) {
      return fetchChannels(paymentItem, params);
    }
    return Task.callInBackground(
      () -> new NetworkRequest(NetworkRequest.HttpMethod.GET, params)
        .setPayload(getClientSecret())
        .executeSync(SdkConfig.pricingUrl())
    ).continueWith(task -> {
      if (task.isFaulted() || task.getResult() == null) {
        throw new IOException();
      }
      ChannelsResp resp = ChannelsResp.parseChannels(task.getResult());
      // A reply with a non-success error code is returned as it is, without filtering, so callers
      // see the server's code.
      if (resp.getErrorCode() != ErrorCode2.SUCCESS.getCode().intValue()) {
        return resp;
      }

      // Rebate id 0 drops zero-value denominations, any other id except -1 keeps only valid
      // channels, and -1 runs the rebate name lookup below; for example, rebate id 42 goes
      // straight to filterValidChannels.
      long rebateId = paymentItem.getParams().getRebateId();
      if (rebateId == 0) {
        resp.setChannels(PaymentChannelUtils.filterZeroValueDenominations(resp.getChannels()));
        return resp;
      }

      if (rebateId != -1) {
        resp.setChannels(PaymentChannelUtils.filterValidChannels(resp.getChannels()));
        return resp;
      }

      /* rebateId == -1 */
      List<GGPayment.PaymentChannel> channels = resp.getChannels();
      // A null channel list completes the task with a null result rather than faulting it.
      if (channels == null) {
        return null;
      }

      // Collects every non-zero denomination rebate id without removing duplicates; denominations
      // with rebate ids 0, 7 and 7 give [7, 7].
      List<Long> denomIds = new ArrayList<>();
      for (GGPayment.PaymentChannel ch : channels) {
        for (GGPayment.Denomination d : ch.getDenominations()) {
          if (d.getRebateId() != 0L) {
            denomIds.add(d.getRebateId());
          }
        }
      }
      // With no rebate ids there is nothing to name, so this falls back to the valid-channel
      // filter.
      if (denomIds.isEmpty()) {
        resp.setChannels(PaymentChannelUtils.filterValidChannels(resp.getChannels()));
        return resp;
      }

      GGRebateOptionsRequest.GGRebateOptionsRequestBuilder builder =
        new GGRebateOptionsRequest.GGRebateOptionsRequestBuilder();
      // Session.getActiveSession() is read again here on the background thread, so the session
      // must still be active when this continuation runs.
      builder.appId(SdkFacade.getAppId())
        .userId(SdkFacade.getCachedUserId())
        .sessionId(SdkFacade.getCachedSessionId())
        .accessToken(Session.getActiveSession().getAccessToken().getToken())
        .country(paymentItem.getParams().getCountry())
        .locale(paymentItem.getParams().getLocale())
        .denominationIds(denomIds)
        .channelId(paymentItem.getParams().getChannelId());

      Map reqParams = builder.build().toMap(context);
      // This second request runs synchronously inside the same continuation on the background
      // executor.
      String rebateJson = new NetworkRequest(NetworkRequest.HttpMethod.GET, reqParams)
        .setPayload(getClientSecret())
        .executeSync(SdkConfig.rebatesInfoUrl());

      RebatesResp rebatesResp = RebatesResp.parse(rebateJson);
      List<RebateOptionItem> options = rebatesResp.getRebates();
      // A null rebate list also completes the task with null.
      if (options == null) {
        return null;
      }

      // Every option is compared with every denomination, so when two options share a rebate id
      // the later one in the list sets the name, and denominations with no matching option keep
      // their name.
      for (GGPayment.PaymentChannel ch : channels) {
        for (GGPayment.Denomination d : ch.getDenominations()) {
          for (RebateOptionItem option : options) {
            if (option.rebateId == d.getRebateId()) {
              d.setName(option.name);
            }
          }
        }
      }
      // Filtering comes after renaming, so the new names are kept on whichever channels pass the
      // filter.
      resp.setChannels(PaymentChannelUtils.filterValidChannels(channels));
      return resp;
    }, Task.BACKGROUND_EXECUTOR);
  }

}
