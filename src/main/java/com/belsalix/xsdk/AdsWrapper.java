/*
 * Defines the integer codes that ad plugins report and the ad-type ids, and passes each ad event
 * to listeners on the GL thread. onAdsResult queues one task that first sends the result to native
 * code through JNI, unless PluginWrapper reports no JNI, and then to PluginWrapper.callback. Both
 * receivers therefore see the same code and message, in that order.
 */
package com.belsalix.xsdk;

public class AdsWrapper {
	//Ads result code
	public static final int RESULT_CODE_AdsInitSuccess = 0;
	public static final int RESULT_CODE_AdsInitFail = 1;
	public static final int RESULT_CODE_AdsShown = 2;
	public static final int RESULT_CODE_kAdsDismissed = 3;
	public static final int RESULT_CODE_PointsSpendSucceed = 4;
	public static final int RESULT_CODE_PointsSpendFailed = 5;
	public static final int RESULT_CODE_NetworkError = 6;
	public static final int RESULT_CODE_UnknownError = 7;
	public static final int RESULT_CODE_AdsClicked = 8;
	public static final int RESULT_CODE_AdsRenderFail = 9;

	//BannerAd
	public static final int RESULT_CODE_BANNER_AdsShown = 10;
	public static final int RESULT_CODE_BANNER_AdsClicked = 11;
	public static final int RESULT_CODE_BANNER_AdsRenderFail = 12;
	public static final int RESULT_CODE_BANNER_AdsPerloadSuccessful = 13;
	public static final int RESULT_CODE_BANNER_AdsClosed = 14;
	public static final int RESULT_CODE_BANNER_AdsPerloadFailed = 15;
	public static final int RESULT_CODE_BANNER_AdsGetRevenueSuccess = 16;
	//InterstitialAd
	public static final int RESULT_CODE_INTERACTION_AdsShown = 20;
	public static final int RESULT_CODE_INTERACTION_AdsClicked = 21;
	public static final int RESULT_CODE_INTERACTION_AdsRenderFail = 22;
	public static final int RESULT_CODE_INTERACTION_AdsDismissed = 23;
	public static final int RESULT_CODE_INTERACTION_AdsLoadFailed = 24;
	public static final int RESULT_CODE_INTERACTION_AdsPreLoadSuccessful = 25;
	public static final int RESULT_CODE_INTERACTION_AdsGetRevenueSuccess = 26;
	//RewardVideoAd
	public static final int RESULT_CODE_REWARDVIDEO_AdsShown = 30;
	public static final int RESULT_CODE_REWARDVIDEO_AdsClicked = 31;
	public static final int RESULT_CODE_REWARDVIDEO_AdsDismissed = 32;
	public static final int RESULT_CODE_REWARDVIDEO_AdsError = 33;
	public static final int RESULT_CODE_REWARDVIDEO_AdsSkipped= 34;
	public static final int RESULT_CODE_REWARDVIDEO_AdsComplete = 35;
	public static final int RESULT_CODE_REWARDVIDEO_AdsLoaded = 36;
	public static final int RESULT_CODE_REWARDVIDEO_AdsLoadFailed = 37;
	public static final int RESULT_CODE_REWARDVIDEO_AdsGetRevenueSuccess = 38;
	//FullScreenVideoAd
	public static final int RESULT_CODE_FULLSCREENVIDEO_AdsShown = 40;
	public static final int RESULT_CODE_FULLSCREENVIDEO_AdsClicked = 41;
	public static final int RESULT_CODE_FULLSCREENVIDEO_AdsDismissed = 42;
	public static final int RESULT_CODE_FULLSCREENVIDEO_AdsError = 43;
	public static final int RESULT_CODE_FULLSCREENVIDEO_AdsSkipped= 44;
	public static final int RESULT_CODE_FULLSCREENVIDEO_AdsComplete = 45;
	public static final int RESULT_CODE_FULLSCREENVIDEO_AdsGetRevenueSuccess = 46;

	//SplashAd
	public static final int RESULT_CODE_SPLASH_AdsShown = 50;
	public static final int RESULT_CODE_SPLASH_AdsClicked = 51;
	public static final int RESULT_CODE_SPLASH_AdsSkip = 52;
	public static final int RESULT_CODE_SPLASH_AdsError = 53;
	public static final int RESULT_CODE_SPLASH_AdsTimeout = 54;
	public static final int RESULT_CODE_SPLASH_NoAds = 55;
	public static final int RESULT_CODE_SPLASH_AdsTimeOver = 56;
	public static final int RESULT_CODE_SPLASH_AdsDismissed = 57;
	public static final int RESULT_CODE_SPLASH_AdsLoaded = 58;
	public static final int RESULT_CODE_SPLASH_AdsLoadFailed = 59;
	/**
	 * Splash revenue is 510 rather than 60, so a range check of 50 to 59 misses it; compare
	 * against this constant.
	 */
	public static final int RESULT_CODE_SPLASH_AdsGetRevenueSuccess = 510;

	//AdType
	public static final int Type_SplashAd = 1;
	public static final int Type_BannerAd = 2;
	public static final int Type_InterstitialAd = 3;
	public static final int Type_NativeAd = 4;
	public static final int Type_NativeRewardAd = 5;
	public static final int Type_NativeTempletAd = 6;
	public static final int Type_RewardVideoAd = 7;
	public static final int Type_FullScreenVideoAd = 8;

	public static void onAdsResult(final InterfaceAds curObj, final int curCode, final String curMsg) {
		PluginWrapper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// The class name is sent in slash form, e.g. a.b.AdsX becomes a/b/AdsX, and
				// identifies the reporting plugin class.
				String className = curObj.getClass().getName();
				className = className.replace('.', '/');
				if(!PluginWrapper.isNoJni())
					nativeOnAdsResult(className, curCode, curMsg);
				PluginWrapper.callback(curObj, curCode, curMsg);
			}
		});
	}

    /**
     * Implemented in a native library. Calling it with no registered implementation throws
     * UnsatisfiedLinkError, which the isNoJni check avoids.
     */
    private static native void nativeOnAdsResult(final String className, int code, String curMsg);
}
