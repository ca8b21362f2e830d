/*
 * Holds process-wide settings as static fields: fixed title and host constants, plus URLs,
 * session, cache directory and refresh intervals that start null, empty or zero until other code
 * assigns them. The panel and the unique-ID sender below read HOST, panelUrl, reportUrl and
 * uniqueIdUrl.
 */
package com.jalvedex.cross.internal;

public final class Config {
	public static final String moreGamesTitle="More Free Games";/* 标题 */
	public static final String HOST="http://connect.promo-network.example";/* 默认域名 */
	public static String bannerUrl = null;/* 广告列表地址, {1} 为广告类型 */
	public static String sessionId = null;/* session */
	public static String pointUrl = "";/* 积分查询地址 */
	public static String consumeUrl = "";/* 积分消费地址, {1} 为价格 */
	public static String gamesUrl = null;
	public static String reportUrl = null;
	public static String panelUrl = null;/* 面板展示时预加载 */
	public static String uniqueIdUrl = null;/* 上报ID */
	public static String cacheDir = null;/* 缓存目录 */
	public static int panelRefreshMillis = 0;/* 面板刷新间隔(毫秒) */
	/**
	 * Starts at 30 * 1000 = 30000 ms, while the panel interval starts at zero.
	 */
	public static int bannerRefreshMillis = 30 * 1000;
	public static String APP_ID = null;
	public static String packageName = null;/* 包名 */
}
