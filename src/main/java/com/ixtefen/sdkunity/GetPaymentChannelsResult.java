/*
 * Payment channels for Unity: an exception message, or the channels as a raw List.
 */
package com.ixtefen.sdkunity;

import java.util.List;

public class GetPaymentChannelsResult {
    public String exception;
    public List paymentChannels;
}
