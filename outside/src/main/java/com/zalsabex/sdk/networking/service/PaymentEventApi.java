/*
 * Wraps the payment event and channel endpoints as bolts Tasks. Most methods run an HttpRequest on
 * a background thread with the session app key. A background continuation then throws IOException
 * when that step faulted or returned null, and otherwise parses the body into a typed response.
 * fetchChannels also reshapes the channel list and may make a second, blocking rebates request
 * inside its continuation. postEventRequest reports through a callback instead of a Task.
 */
package com.zalsabex.sdk.networking.service;

import bolts.Task;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalsabex.sdk.GameSdk;
import com.zalsabex.sdk.networking.HttpRequest;
import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.zalsabex.sdk.networking.model.CommitReq;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.EventCancelResp;
import com.zalsabex.sdk.networking.model.EventInitResp;
import com.zalsabex.sdk.networking.model.EventPricingResp;
import com.zalsabex.sdk.networking.model.LessIsMoreEventsResp;
import com.zalsabex.sdk.networking.model.PaymentEligibility;
import com.zalsabex.sdk.networking.model.RebatesResp;
import com.zalsabex.sdk.SdkSession;
import com.zalsabex.sdk.ServerUrls;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGRebateOptionsRequest;
import com.ixtefen.pay.android.data.PaymentEligibilityReqParams;
import com.ixtefen.pay.android.ErrorCode2;
import com.ixtefen.pay.android.PaymentRequest;
import com.ixtefen.pay.android.helper.ChannelListHelper;
import com.ixtefen.pay.android.ndk.RebateOptionItem;
import account.Credentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaymentEventApi {

  /**
   * Returns the session app key, which every request in this class passes to setAppKey.
   */
  private static String getBaseUrl() {
    return SdkSession.getInstance().getAppKey();
  }

  public static Task fetchEventInit(final Map params) {
    return Task
        .callInBackground(() -> new HttpRequest(HttpRequest.Method2.POST, params)
            .setAppKey(getBaseUrl())
            .execute(ServerUrls.getEventInitUrl()))
        .continueWith(task -> {
          // A faulted request or a null body becomes a new IOException without the original cause
          // attached, so only the fault reaches the caller.
          if (task.isFaulted() || task.getResult() == null) {
            throw new IOException();
          }
          return EventInitResp.parse((String) task.getResult());
        }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * Asynchronous POST whose result goes to the callback through HttpRequest.executeAsync rather
   * than a Task.
   */
  public static void postEventRequest(
      HttpRequest.ResultCallback callback, Map params) {
    new HttpRequest(HttpRequest.Method2.POST, params)
        .setAppKey(getBaseUrl())
        .executeAsync(ServerUrls.getEventRequestUrl(), callback);
  }

  /**
   * Builds eligibility params from the account, user agent, promo index, SKU and request in the
   * background and GETs them. There is no continuation, so a null body goes straight to
   * PaymentEligibility.parse and a request exception faults the task.
   */
  public static Task fetchPaymentEligibility(
      Credentials accountInfo,
      String userAgent,
      SkuDetails skuDetails,
      PaymentRequest paymentRequest,
      Integer promoIndex) {
    return Task
        .callInBackground(() -> {
          Map params = PaymentEligibilityReqParams.build(
              accountInfo.getAccessToken(),
              accountInfo.getOpenId(),
              accountInfo.getPlatform(),
              userAgent,
              promoIndex,
              skuDetails,
              paymentRequest
          );
          String response =
              new HttpRequest(HttpRequest.Method2.GET, params)
                  .setAppKey(getBaseUrl())
                  .execute(ServerUrls.getPaymentEligibilityUrl());
          return PaymentEligibility.parse(response, skuDetails);
        });
  }

  /**
   * Params are built from the purchase on the caller's thread before any background work, so a
   * failure in CommitReq.build throws synchronously instead of faulting the task.
   */
  public static Task commitPurchase(
      Context context,
      Purchase purchase,
      int paymentStatus,
      int errorCode,
      String playToken
  ) {
    Map params = CommitReq.build(purchase, paymentStatus, errorCode, playToken);
    return Task
        .callInBackground(() -> new HttpRequest(HttpRequest.Method2.POST, params)
            .setAppKey(getBaseUrl())
            .execute(ServerUrls.getCommitUrl()))
        .continueWith(task -> {
          if (task.isFaulted() || task.getResult() == null) {
            throw new IOException();
          }
          return CommitResp.parse((String) task.getResult());
        }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * This and the next two fetches share the fault-to-IOException pattern and differ only in URL
   * and parser.
   */
  public static Task fetchEventPricing(Map params) {
    return Task
        .callInBackground(() -> new HttpRequest(HttpRequest.Method2.GET, params)
            .setAppKey(getBaseUrl())
            .execute(ServerUrls.getEventPricingUrl()))
        .continueWith(task -> {
          if (task.isFaulted() || task.getResult() == null) {
            throw new IOException();
          }

          return EventPricingResp.parse((String) task.getResult());
        }, Task.BACKGROUND_EXECUTOR);
  }

  public static Task fetchLessIsMoreEvents(Map params) {
    return Task
        .callInBackground(() -> new HttpRequest(HttpRequest.Method2.GET, params)
            .setAppKey(getBaseUrl())
            .execute(ServerUrls.getLessIsMoreEventsUrl()))
        .continueWith(task -> {
          if (task.isFaulted() || task.getResult() == null) {
            throw new IOException();
          }
          return LessIsMoreEventsResp.parse((String) task.getResult());
        }, Task.BACKGROUND_EXECUTOR);
  }

  public static Task fetchRebates(Map params) {
    return Task
        .callInBackground(() -> new HttpRequest(HttpRequest.Method2.GET, params)
            .setAppKey(getBaseUrl())
            .execute(ServerUrls.getRebatesUrl()))
        .continueWith(task -> {
          if (task.isFaulted() || task.getResult() == null) {
            throw new IOException();
          }
          return RebatesResp.parse((String) task.getResult());
        }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * Mode 1 switches to the rebate-channels endpoint. Otherwise the request's rebateId selects the
   * post-processing: 0 strips rebates through prepareWithoutRebate, -1 looks up names for rebates
   * attached to denominations, and any other id just runs prepare.
   */
  public static Task fetchChannels(
      final Context context,
      final PaymentRequest paymentRequest,
      final Map channelParams) {
    if (paymentRequest.getPaymentData().getMode() == 1) {
      return fetchChannelsWithRebates(paymentRequest, channelParams);
    }
    return Task
        .callInBackground(() -> new HttpRequest(HttpRequest.Method2.GET, channelParams)
            .setAppKey(getBaseUrl())
            .execute(ServerUrls.getChannelsUrl()))
        .continueWith(task -> {
          if (task.isFaulted() || task.getResult() == null) {
            throw new IOException();
          }

          ChannelsResp resp = ChannelsResp.parse((String) task.getResult());
          // A non-success result code is returned as parsed, skipping all channel processing.
          if (resp.getResultCode() != ErrorCode2.SUCCESS.getCode().intValue()) {
            return resp;
          }

          long rebateId = paymentRequest.getPaymentData().getRebateId();
          if (rebateId == 0L) {
            resp.setChannels(ChannelListHelper.prepareWithoutRebate(resp.getChannels()));
            return resp;
          }
          // With -1, rebate ids come from the list itself. For example, denominations with rebate
          // ids 0, 7, 7 and 9 give [7, 7, 9]: zeros are skipped and duplicates kept.
          if (rebateId == -1L) {
            List<GGPayment.PaymentChannel> channels = resp.getChannels();
            if (channels == null) {
              // A successful response without channels completes the task with null rather than
              // faulting it.
              return null;
            }

            List<Long> rebateIds = new ArrayList<>();
            for (GGPayment.PaymentChannel paymentChannel : channels) {
              for (GGPayment.Denomination denomination
                  : (List<GGPayment.Denomination>) paymentChannel.getDenominations()) {
                if (denomination.getRebateId() != 0) {
                  rebateIds.add(denomination.getRebateId());
                }
              }
            }

            // No denomination carries a rebate, so no second request is made.
            if (rebateIds.isEmpty()) {
              resp.setChannels(ChannelListHelper.prepare(resp.getChannels()));
              return resp;
            }

            GGRebateOptionsRequest.GGRebateOptionsRequestBuilder builder =
                new GGRebateOptionsRequest.GGRebateOptionsRequestBuilder();
            builder.appId(GameSdk.getAppId())
                .openId(SdkSession.getInstance().getOpenId())
                .userId(SdkSession.getInstance().getUserId())
                .accessToken(SdkSession.getInstance().getCredentials().getAccessToken())
                .serverId(paymentRequest.getPaymentData().getServerId())
                .roleId(paymentRequest.getPaymentData().getRoleId())
                .rebateIds(rebateIds)
                .region(paymentRequest.getPaymentData().getRegion());

            // This second request runs synchronously inside the continuation on the background
            // executor; if it throws, the whole task faults.
            String rebatesResponse = new HttpRequest(HttpRequest.Method2.GET,
                builder.build().toParams(context))
                .setAppKey(getBaseUrl())
                .execute(ServerUrls.getRebatesUrl());

            List<RebateOptionItem> rebateItems =
                RebatesResp.parse(rebatesResponse).getRebates();
            if (rebateItems != null) {
              for (GGPayment.PaymentChannel paymentChannel : channels) {
                for (GGPayment.Denomination denomination
                    : (List<GGPayment.Denomination>) paymentChannel.getDenominations()) {
                  for (RebateOptionItem rebateItem : rebateItems) {
                    // Every matching rebate item sets the name, so when rebateItems repeats an id
                    // the last match wins.
                    if (rebateItem.rebateId == denomination.getRebateId()) {
                      denomination.setRebateName(rebateItem.name);
                    }
                  }
                }
              }

              resp.setChannels(ChannelListHelper.prepare(channels));
              return resp;
            }
            // A rebates reply without a rebate list also completes the task with null.
            return null;
          }
          resp.setChannels(ChannelListHelper.prepare(resp.getChannels()));
          return resp;
        }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * Used for mode 1. It requests the rebate-channels URL and lets ChannelsResp.parseWithRebate
   * apply the request's rebateId, with none of fetchChannels' list processing.
   */
  private static Task fetchChannelsWithRebates(
      final PaymentRequest paymentRequest,
      final Map channelParams) {
    return Task
        .callInBackground(() -> new HttpRequest(HttpRequest.Method2.GET, channelParams)
            .setAppKey(getBaseUrl())
            .execute(ServerUrls.getRebateChannelsUrl()))
        .continueWith(task -> {
          if (task.isFaulted() || task.getResult() == null) {
            throw new IOException();
          }

          long rebateId =
              paymentRequest
                  .getPaymentData()
                  .getRebateId();
          return ChannelsResp
              .parseWithRebate((String) task.getResult(), rebateId);
        }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * POSTs the cancel params and parses EventCancelResp, using the same fault pattern.
   */
  public static Task cancelEvent(final Map cancelEventReqParams) {
    return Task.callInBackground(() ->
      new HttpRequest(HttpRequest.Method2.POST, cancelEventReqParams)
          .setAppKey(getBaseUrl())
          .execute(ServerUrls.getEventCancelUrl())
    ).continueWith(task -> {
      if (task.isFaulted() || task.getResult() == null) {
        throw new IOException();
      }
      return EventCancelResp.parse((String) task.getResult());
    }, Task.BACKGROUND_EXECUTOR);
  }
}
