/*
 * Builds an ad request for a single banner slot from a Context and a CoreRequestParams, then turns
 * it into a nested org.json tree. build creates the nested App, Device, Geo, ImpRequest and User
 * holders. It fills them from the package name, from AppUtils (app name, device identifiers,
 * screen size, location) and from the caller's slot and message-card values; fields it does not
 * set keep their Java defaults. castToJson then reads the holders back in a fixed order. It relies
 * on build having created every nested object it dereferences, so a bean must pass through build
 * before it is serialized.
 */
package com.bridefen.banneradlibrary.domain;

import android.content.Context;
import android.provider.Settings;

import com.bridefen.banneradlibrary.util.AppUtils;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * These fields have no setters: only build assigns them and only castToJson reads them, which
 * works because Java lets the outer class reach private members of its nested classes.
 */
public class RequestBean {
	private App app;// 应用的描述信息
	private Device device;// 用户设备的描述信息
	private Geo geo;// 用户的地理位置信息
	private String id;// 请求id
	private ImpRequest[] impRequests;// 广告位描述
	private boolean ping;// 表示该请求用于监测
	private boolean test;// 表示该请求用于测试
	private boolean trace;// 表示该请求返回的response中的trace信息为true
	private User user;// 用户的描述信息

	/** 广告位类型 */
	private static enum AdLocation {
		/**
		 * Used as the location type of the banner, native and video slots; build never sets it, so
		 * it stays null in each slot.
		 */
		na, first_view, other_view
	}

	/**
	 * build sets ip to an empty string and fills the coordinates, while utcMinutesOffset keeps its
	 * default and serializes as 0.
	 */
	private static class Geo {
		private String ip;// 用户的ip
		private double latitude;// 纬度
		private double longitude;// 经度
		private int utcMinutesOffset;// 距离utc多少分钟
	}

	/**
	 * build sets only id, taken from the same AppUtils.getDeviceId call pattern used for the
	 * mobile imei; the booleans go out as false, and the other fields stay null, which Android's
	 * JSONObject.put turns into absent keys.
	 */
	private static class User {
		private LinkedHashSet tags;// 用户数据标签
		private String cookieId;// cookie id
		private boolean dnt;// 是否允许监测用户行为与趋势
		private String email;// 电子邮箱
		private String id;// 用户id
		private String name;// 用户名
		private boolean newUser;// 是否是新用户
		private Gender gender;// 性别

		private static enum Gender {
			na, male, female
		}
	}

	/**
	 * build sets bundle and id to the package name; categories, keywords and storeUrl stay null,
	 * so their keys are missing from the JSON.
	 */
	private static class App {
		/** App包名 */
		private String bundle;
		/** APP类别 ID */
		private LinkedHashSet categories;
		/** App内容的拓展信息 */
		private Content content;
		/** App的id */
		private String id;
		/** App关键字 */
		private String keywords;
		/** App名称 */
		private String name;
		/** App是否收费 */
		private boolean paid;
		/** App获取地址 */
		private String storeUrl;
		/** 應用的版本 */
		private Version version;

		/**
		 * Only msgCard is filled by build, so keywords, title and both vertical fields are absent
		 * from the content JSON.
		 */
		private static class Content {
			/** 内容的关键字 */
			private String keywords;
			/** 内容的标题 */
			private String title;
			/** 内容的一级分类 */
			private String verticalFirst;
			/** 内容的二级分类 */
			private String verticalSecond;
			/** 消息卡片 */
			private MsgCard msgCard;

			/**
			 * Carries the three caller values msgNum, orgFullName and tags straight from
			 * CoreRequestParams into app.content.msgCard.
			 */
			private static class MsgCard {
				/** 公众号 */
				private String msgNum;
				/** 公司名称 */
				private String orgFullName;
				/** 公司标签 */
				private String tags;
			}
		}
	}

	/**
	 * build fills browser, browserVersion, osVersion and mobile; os, type and ua stay null and
	 * their keys are dropped during serialization.
	 */
	private static class Device {
		/** 支持的网络浏览器 */
		private Brower browser;
		/** 浏览器的版本 */
		private Version browserVersion;
		/** 移动设备信息 */
		private Mobile mobile;
		/** 操作系统 */
		private Os os;
		/** 操作系统版本 */
		private Version osVersion;
		/** 设备类型 */
		private DeviceType type;
		/** 用户设备的user-agent */
		private String ua;

		/** 支持的网络浏览器 */
		private static enum Brower {
			na, ie, edge, chrome, firefox, safari, opera, qihu_360, maxthon, baidu, qq, sogou ,liebao, theworld, uc
		}

		/** 操作系统 */
		private static enum Os {
			na, windows, macosx, linux, android, ios, yunos, windows_phone
		}

		/** 设备类型 */
		private static enum DeviceType {
			na, pc, mobile
		}

		/**
		 * None of the enums declared here is assigned by build, so brand, carrier,
		 * networkGeneration, type and all five encoding fields stay null and are omitted. Only
		 * dpid, imei, imsi, mac and the screen size are filled, while limitAdTracking serializes
		 * as false and pxratio as 0.0.
		 */
		private static class Mobile {

			/** 加密编码方式 */
			private static enum EncType {
				plain, md5, sha1, md5_salt, sha1_salt
			};

			/** 运营商 */
			private static enum Carrier {
				na, china_mobile, china_unicom, china_telecom
			}

			/** 设备品牌 */
			private static enum DeviceBrand {
				na, apple, samsung, huawei, mi, zte, sony, lg, htc, oppo, vivo, meizu, lenovo, coolpad, nokia, motorola, asus
			}

			/** 联网类型 */
			private static enum NetworkGeneration {
				na, china_mobile, china_unicom, china_telecom
			}

			/** 設備的類型 */
			private static enum MobileDeviceType {
				na, phone, tablet
			}

			// 广告主标识
			private String adid;
			// adid加密编码方式
			private EncType adidEnc;
			// 设备品牌
			private DeviceBrand brand;
			// 运营商
			private Carrier carrier;
			// 设备dpid的原始值
			private String dpid;
			// 设备dpid的加密编码方式
			private EncType dpidEnc;
			// 设备imei的原始值
			private String imei;
			// 设备imei的加密编码方式
			private EncType imeiEnc;
			// 设备imsi的原始值
			private String imsi;
			// 设备imsi的加密编码方式
			private EncType imsiEnc;
			//禁用广告跟踪标记
			private boolean  limitAdTracking;
			// 设备mac的原始值
			private String mac;
			// 设备mac的加密编码方式
			private EncType macEnc;
			//字符串型设备型号
			private String model;
			//用户的联网类型
			private NetworkGeneration networkGeneration;
			//像素密度比
			private double pxratio;
			//屏幕高度
			private int screenHeight;
			//屏幕宽度
			private int screenWidth;
			//設備的類型
			private MobileDeviceType type;
	}
}
	
	/**广告位描述*/
	private static class ImpRequest{
		/** bannerRequest */
		private Banner  banner;
		/** 對應用戶的填充價格下限 */
		private double floorPrice;
		/** id 的引用  */
		private String id;
		/**
		 * Left null by build. When it is set, castToJson also writes the pmp block inside that
		 * same branch, and that block dereferences pmp and its deals array.
		 */
		private Nativ nativ;
		private Pmp pmp;
		/** 是否是安全廣告位 */
		private boolean secure;
		/** 廣告位標識 */
		private String  tagid;
		/**
		 * Left null by build. If it is set, its mimes set must be non-null, because castToJson
		 * iterates over it.
		 */
		private Video video;
		/** banner廣告位對象 */
		private static  class Banner{
			private LinkedHashSet blockCreativeCategories;
			/** 屏蔽的目標地址 */
			private String[] blockTargetUrls;
			/** 該廣告位的高 */
			private int height;
			/** 廣告位類型 */
			private AdLocation location;
			/** 廣告位支持的MIME類型 */
			private LinkedHashSet mimes;
			/** 可選的屏幕大小 */
			private LinkedHashSet<Size> optionalSizes;
			/** 該廣告位顯示類型  */
			private BannerViewType viewType;
			/** 該廣告位的寬 */
			private int width;
			
			// 廣告位的顯示類型
			private static enum BannerViewType {
				na,fixed, flt, pop, interstitial, fullscreen, splashscreen
			}
		}
		
		private static class Nativ{
			private LinkedHashSet blockCreativeCategories;
			/** 屏蔽的目標地址 */
			private String[] blockTargetUrls;
			/** 該廣告位的高 */
			private int height;
			/** 廣告位類型 */
			private AdLocation location;
			/** 可選的屏幕大小 */
			private LinkedHashSet<Size> optionalSizes;
			private LinkedHashSet templateIds;
			/** 該廣告位顯示類型  */
			private NativViewType viewType;
			/** 該廣告位的寬 */
			private int width;
			
			// 廣告位的顯示類型
			private static enum NativViewType {
				na,feeds,pic_text,interact
			}
		}
		
		private static class Pmp{
			/**
			 * castToJson writes each element as one JSONObject with dealId and floorPrice, in
			 * array index order.
			 */
			private Deal[] deals;
			/** 是否是私有競價 */
			private boolean privateAuction;
			
			private static class Deal{
				/** 私有競價ID， */
				private String dealId;
				/** 對應用戶的填充價格下限 */
				private double floorPrice;
			}
		}
		private static class Video{
			/** BCAT */
			private LinkedHashSet blockCreativeCategories;
			/** 屏蔽的目標地址 */
			private String[] blockTargetUrls;
			/** 該廣告位的高 */
			private int height;
			/** 廣告位類型 */
			private AdLocation location;
			/** 視頻時長最大值 */
			private int maxDuration;
			/** 廣告位支持的MIME類型 */
			private LinkedHashSet<String> mimes;
			/** 視頻時長最小值 */
			private int minDuration;
			/** 可選的屏幕大小 */
			private LinkedHashSet<Size> optionalSizes;
			/** 該廣告位顯示類型  */
			private VideoViewType viewType;
			/** 該廣告位的寬 */
			private int width;
			
			// 廣告位的顯示類型
			private static enum VideoViewType {
				na,tiled,paused,overlay,companion,incentive
			}
		}
	}
	
	/**
	 * The constructor order is major, micro, minor, and castToJson reads the fields by name. So
	 * new Version(1, 2, 3) yields major 1, micro 2 and minor 3, not minor 2.
	 */
	private static class Version{
		private int major;
		private int micro;
		private int minor;

		private Version(int major, int micro, int minor) {
			this.major = major;
			this.micro = micro;
			this.minor = minor;
		}
	}
	
	/**
	 * Reached only through optionalSizes sets, and build leaves all of those null.
	 */
	private static class Size {
		/** 屏幕高度 */
		private int height;
		/** 屏幕宽度 */
		private int width;
	}
	
	/**
	 * 这里部分参数按照默认值处理
	 * @param context 上下文
	 * @param coreRequestParams 核心请求参数
	 * @return 请求bean
	 */
	public static RequestBean build(Context context, CoreRequestParams coreRequestParams) {
		// Creates every nested holder that castToJson dereferences. A bean made with the bare
		// default constructor lacks them, and castToJson returns null for it.
		RequestBean requestBean = new RequestBean();
		// 1.填充app bean
		App app = new App();
		// The package name serves as both bundle and id, and id is later written under the key
		// adId.
		app.bundle = context.getPackageName();
		app.id = context.getPackageName();
		app.name = AppUtils.getAppName(context);
		// 2.填充公众号和公司信息
		App.Content content = new App.Content();
		App.Content.MsgCard msgCard = new App.Content.MsgCard();
		msgCard.msgNum = coreRequestParams.getMsgNum();
		msgCard.orgFullName = coreRequestParams.getOrgFullName();
		msgCard.tags = coreRequestParams.getTags();
		content.msgCard = msgCard;
		app.content = content;
		app.paid = false;
		// The app version is the constant 1.0.0 (major 1, micro 0, minor 0); it is not read from
		// the installed package.
		app.version = new Version(1, 0, 0);
		requestBean.app = app;
		// 3.填充device bean
		Device device = new Device();
		// Browser, browserVersion and osVersion are constants. With the major, micro, minor
		// constructor order, (1, 2, 3) gives micro 2 and minor 3, and osVersion is all zeros.
		device.browser = Device.Brower.chrome;
		device.browserVersion = new Version(1, 2, 3);
		Device.Mobile mobile = new Device.Mobile();
		device.osVersion = new Version(0, 0, 0);
		// The Android ID becomes dpid. imei and, further down, user.id both come from getDeviceId,
		// so the two fields carry the same value.
		mobile.dpid = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		mobile.imei = AppUtils.getDeviceId(context);
		mobile.imsi = AppUtils.getSubscriberId(context);
		mobile.mac = AppUtils.getWifiMacAddress(context);
		// 获取屏幕参数
		mobile.screenWidth = AppUtils.getScreenWidth(context);
		mobile.screenHeight = AppUtils.getScreenHeight(context);
		device.mobile = mobile;
		requestBean.device = device;
		// 4.填充geo bean
		Geo geo = new Geo();
		// ip is an empty string rather than null, so castToJson still emits the ip key.
		geo.ip = "";
		// getLocation is called once per coordinate, reading index 0 as latitude and index 1 as
		// longitude from separate calls.
		geo.latitude = AppUtils.getLocation(context)[0];
		geo.longitude = AppUtils.getLocation(context)[1];
		requestBean.geo = geo;
		// 5.填充id字段,注意这里的id是填充用的，和广告位id不一样
		requestBean.id = "";
		// 6.填充广告位bean
		ImpRequest impRequest = new ImpRequest();
		// Only the tag id is copied onto the slot. floorPrice stays 0.0, secure stays false and id
		// stays null, and nativ, pmp and video stay null, so castToJson writes only the banner
		// branch.
		impRequest.tagid = coreRequestParams.getTagId();
		// 广告位支持的mime类型
		ImpRequest.Banner banner = new ImpRequest.Banner();
		// A LinkedHashSet keeps insertion order, so the mimes array is written as mp4, png, html,
		// jpg; adding a value again would not duplicate it.
		LinkedHashSet<String> mimes = new LinkedHashSet<>();
		mimes.add("mp4");
		mimes.add("png");
		mimes.add("html");
		mimes.add("jpg");
		banner.mimes = mimes;
		// The banner takes its width and height from the caller's params, separate from the device
		// screen size filled above.
		banner.width = coreRequestParams.getWidth();
		banner.height = coreRequestParams.getHeight();
		impRequest.banner = banner;
		// Exactly one slot is built, which matches castToJson reading only index 0.
		requestBean.impRequests = new ImpRequest[] { impRequest };
		// 7.填充对照bean
		requestBean.ping = false;
		requestBean.test = false;
		requestBean.trace = false;
		User user = new User();
		user.id = AppUtils.getDeviceId(context);
		requestBean.user = user;
		return requestBean;
	}
	
	/**
	 * Walks the holders in a fixed order and nests them under app, device, geo, adId, impRequests,
	 * ping, test, trace and user. Any exception inside the try, whether a JSONException from put
	 * or a NullPointerException from a missing nested holder, makes the method return null instead
	 * of a partial object, so callers must check for null.
	 */
	public JSONObject castToJson(){
		JSONObject jsonObject =  new JSONObject();
		JSONObject appJson = new JSONObject();
		JSONObject deviceJson = new JSONObject();
		JSONObject impRequestsJson = new JSONObject();
		JSONObject geoJson = new JSONObject();
		JSONObject userJson = new JSONObject();
    	try {
			
			// Android's JSONObject.put drops the key when the value is null, so the null
			// categories set leaves no categories entry.
			appJson.put("bundle", this.app.bundle);
			appJson.put("categories", this.app.categories);
			
			JSONObject contentJson = new JSONObject();
			contentJson.put("keywords", this.app.content.keywords);
			contentJson.put("title", this.app.content.title);
			contentJson.put("verticalFirst", this.app.content.verticalFirst);
			contentJson.put("verticalSecond", this.app.content.verticalSecond);
			
			JSONObject msgCardJson = new JSONObject();
			msgCardJson.put("msgNum", this.app.content.msgCard.msgNum);
			msgCardJson.put("orgFullName", this.app.content.msgCard.orgFullName);
			msgCardJson.put("tags", this.app.content.msgCard.tags);
			
			contentJson.put("msgCard", msgCardJson);
			
			appJson.put("content", contentJson);
			// app.id goes out under the key adId. The same key name is reused for the request id,
			// the slot id and the user id, each inside its own object.
			appJson.put("adId", this.app.id);
			appJson.put("keywords", this.app.keywords);
			appJson.put("name", this.app.name);
			appJson.put("paid", this.app.paid);
			appJson.put("storeUrl", this.app.storeUrl);
			
			JSONObject appVersion = new JSONObject();
			appVersion.put("major", this.app.version.major);
			appVersion.put("micro", this.app.version.micro);
			appVersion.put("minor", this.app.version.minor);
			
			appJson.put("version", appVersion);
			
			jsonObject.put("app", appJson);
			
			// Enum values are stored as plain objects and rendered through toString when the JSON
			// is written, so chrome appears as its constant name; a null enum removes the key.
			deviceJson.put("browser", this.device.browser);
			
			JSONObject deviceBrowserVersion = new JSONObject();
			deviceBrowserVersion.put("major", this.device.browserVersion.major);
			deviceBrowserVersion.put("micro", this.device.browserVersion.micro);
			deviceBrowserVersion.put("minor", this.device.browserVersion.minor);
			
			deviceJson.put("browserVersion", deviceBrowserVersion);
			
			JSONObject deviceMobile = new JSONObject();
			deviceMobile.put("adid", this.device.mobile.adid);
			deviceMobile.put("adidEnc", this.device.mobile.adidEnc);
			deviceMobile.put("brand", this.device.mobile.brand);
			deviceMobile.put("carrier", this.device.mobile.carrier);
			deviceMobile.put("dpid", this.device.mobile.dpid);
			deviceMobile.put("dpidEnc", this.device.mobile.dpidEnc);
			deviceMobile.put("imei", this.device.mobile.imei);
			deviceMobile.put("imeiEnc", this.device.mobile.imeiEnc);
			deviceMobile.put("imsi", this.device.mobile.imsi);
			deviceMobile.put("imsiEnc", this.device.mobile.imsiEnc);
			deviceMobile.put("limitAdTracking", this.device.mobile.limitAdTracking);
			deviceMobile.put("mac", this.device.mobile.mac);
			deviceMobile.put("macEnc", this.device.mobile.macEnc);
			deviceMobile.put("model", this.device.mobile.model);
			deviceMobile.put("networkGeneration", this.device.mobile.networkGeneration);
			deviceMobile.put("pxratio", this.device.mobile.pxratio);
			deviceMobile.put("screenHeight", this.device.mobile.screenHeight);
			deviceMobile.put("screenWidth", this.device.mobile.screenWidth);
			deviceMobile.put("type", this.device.mobile.type);
			
			deviceJson.put("mobile", deviceMobile);
			
			deviceJson.put("os", this.device.os);
			
			JSONObject deviceOsVersion = new JSONObject();
			deviceOsVersion.put("major", this.device.osVersion.major);
			deviceOsVersion.put("micro", this.device.osVersion.micro);
			deviceOsVersion.put("minor", this.device.osVersion.minor);
			
			deviceJson.put("osVersion", deviceOsVersion);
			deviceJson.put("type", this.device.type);
			deviceJson.put("ua", this.device.ua);
			
			jsonObject.put("device", deviceJson);
			
			geoJson.put("ip", this.geo.ip);
			geoJson.put("latitude", this.geo.latitude);
			geoJson.put("longitude", this.geo.longitude);
			geoJson.put("utcMinutesOffset", this.geo.utcMinutesOffset);
			
			jsonObject.put("geo", geoJson);
			jsonObject.put("adId", this.id);
			
			// Only impRequests[0] is serialized, so any further elements would be ignored; an
			// empty or null array throws and the method returns null.
			JSONArray impRequests = new JSONArray();
			JSONObject impRequest = new JSONObject();
			
			// Each slot kind is written only when its object is non-null; build sets just the
			// banner.
			if(this.impRequests[0].banner != null){
				
				JSONObject impRequestBanner = new JSONObject();
				impRequestBanner.put("blockCreativeCategories", this.impRequests[0].banner.blockCreativeCategories);
				impRequestBanner.put("blockTargetUrls", this.impRequests[0].banner.blockTargetUrls);
				impRequestBanner.put("height", this.impRequests[0].banner.height);
				impRequestBanner.put("location", this.impRequests[0].banner.location);
				
				// The mimes set is copied element by element into a JSONArray. A null set would
				// throw in the loop and make the whole method return null.
				LinkedHashSet<String> mimes = this.impRequests[0].banner.mimes;
				JSONArray mimesArray = new JSONArray();
				for(String mime:mimes){
					mimesArray.put(mime);
				}
				
				impRequestBanner.put("mimes", mimesArray);
				// optionalSizes and viewType are null for a built bean, so these two keys are left
				// out.
				impRequestBanner.put("optionalSizes", this.impRequests[0].banner.optionalSizes);
				impRequestBanner.put("viewType", this.impRequests[0].banner.viewType);
				impRequestBanner.put("width", this.impRequests[0].banner.width);
				
				impRequest.put("banner", impRequestBanner);
				
			}
			
			impRequest.put("floorPrice", this.impRequests[0].floorPrice);
			impRequest.put("adId", this.impRequests[0].id);
			
			// The pmp block is written only inside the native branch, and it reads pmp.deals
			// there.
			if(this.impRequests[0].nativ != null){
				JSONObject impRequestNativ = new JSONObject();
				impRequestNativ.put("blockCreativeCategories", this.impRequests[0].nativ.blockCreativeCategories);
				impRequestNativ.put("blockTargetUrls", this.impRequests[0].nativ.blockTargetUrls);
				impRequestNativ.put("height", this.impRequests[0].nativ.height);
				impRequestNativ.put("location", this.impRequests[0].nativ.location);
				impRequestNativ.put("optionalSizes", this.impRequests[0].nativ.optionalSizes);
				impRequestNativ.put("templateIds", this.impRequests[0].nativ.templateIds);
				impRequestNativ.put("viewType", this.impRequests[0].nativ.viewType);
				impRequestNativ.put("width", this.impRequests[0].nativ.width);
				
				impRequest.put("nativ", impRequestNativ);
				
				JSONObject impRequestPmp = new JSONObject();
				JSONArray impRequestDeals = new JSONArray();
				// Builds one deal object per array entry, so an empty deals array yields an empty
				// JSON array.
				for(int i=0;i<this.impRequests[0].pmp.deals.length;i++){
					JSONObject deal = new JSONObject();
					deal.put("dealId", this.impRequests[0].pmp.deals[i].dealId);
					deal.put("floorPrice", this.impRequests[0].pmp.deals[i].floorPrice);
					
					impRequestDeals.put(deal);
				}
				
				impRequestPmp.put("deals", impRequestDeals);
				impRequestPmp.put("privateAuction", this.impRequests[0].pmp.privateAuction);
				
				impRequest.put("pmp", impRequestPmp);
				
			}
			
			impRequest.put("secure", this.impRequests[0].secure);
			impRequest.put("tagid", this.impRequests[0].tagid);
			
			// Mirrors the banner branch: video mimes go through a JSONArray the same way, and the
			// video integer fields go out as numbers even when they are still 0.
			if(this.impRequests[0].video != null){
				JSONObject impRequestVideo = new JSONObject();
				impRequestVideo.put("blockCreativeCategories", this.impRequests[0].video.blockCreativeCategories);
				impRequestVideo.put("blockTargetUrls", this.impRequests[0].video.blockTargetUrls);
				impRequestVideo.put("height", this.impRequests[0].video.height);
				impRequestVideo.put("location", this.impRequests[0].video.location);
				impRequestVideo.put("maxDuration", this.impRequests[0].video.maxDuration);
				
				LinkedHashSet<String> videoMimes = this.impRequests[0].video.mimes;
				JSONArray mimesArray = new JSONArray();
				for(String mime:videoMimes){
					mimesArray.put(mime);
				}
				impRequestVideo.put("mimes", mimesArray);
				impRequestVideo.put("minDuration", this.impRequests[0].video.minDuration);
				impRequestVideo.put("optionalSizes", this.impRequests[0].video.optionalSizes);
				impRequestVideo.put("viewType", this.impRequests[0].video.viewType);
				impRequestVideo.put("width", this.impRequests[0].video.width);
				
				impRequest.put("video", impRequestVideo);
			}
			
			// The array always holds exactly one slot object, whichever branches were written.
			impRequests.put(impRequest);
			
			jsonObject.put("impRequests", impRequests);
			jsonObject.put("ping", this.ping);
			jsonObject.put("test", this.test);
			jsonObject.put("trace", this.trace);
			
			// Null user fields such as cookieId, email and gender vanish from the output, while
			// dnt and newUser go out as false.
			userJson.put("cookieId", this.user.cookieId);
			userJson.put("dnt", this.user.dnt);
			userJson.put("email", this.user.email);
			userJson.put("gender", this.user.gender);
			userJson.put("adId", this.user.id);
			userJson.put("name", this.user.name);
			userJson.put("newUser", this.user.newUser);
			userJson.put("tags", this.user.tags);
			
			jsonObject.put("user", userJson);
			return jsonObject;
		} catch (Exception e) {
			// Discards the exception, so the cause of a failed serialization is not reported to
			// the caller.
			return null;
		}

		
	}
	
}
