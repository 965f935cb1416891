/*
 * Holds only public static final constants, so callers read them directly without an instance.
 * environment takes Adjust's own sandbox constant rather than a literal.
 */
package util;

import com.adjust.sdk.AdjustConfig;

/**
 * Adjust のトークン. 本物は配布元が Adjust から受け取るもので, ここにあるのは差し替え用の仮の値.
 * 仮の値は Adjust の書式 (アプリは 12 文字, イベントは 6 文字) に合わないので, Adjust は起動せず
 * イベントも送らない (外へ通信しない).
 */
public class AdjustCredentials {
    public static final String appToken = "APP_TOKEN";
    public static final String environment = AdjustConfig.ENVIRONMENT_SANDBOX;
    public static final String purchaseEventToken = "PURCHASE_EVENT";
    public static final String registrationEventToken = "REGISTRATION_EVENT";
}
