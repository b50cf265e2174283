/*
 * Holds process-wide settings for the passport SDK: switches, staging and production server
 * addresses, relative endpoint path templates, and the key strings shared by requests and stored
 * data. isDebugMode picks staging or production inside getAccountDomain, getSearchDomain and
 * getUserDomain, and each of them reads the flag when it is called, so a change applies from the
 * next call on. getDomain builds on getAccountDomain and may add the extra host in httpDNSHost.
 * getSearchDomain also writes SEARCH_SERVER_URL, so that field shows the last mode used. PATH
 * templates hold %s placeholders that callers fill, and Params holds only fixed key names.
 */
package com.normezo.passport;

import android.text.TextUtils;

public class Configs {
	public static boolean supportSubEnable = false;
    /**
     * getAccountDomain, getSearchDomain and getUserDomain read this on every call: true picks the
     * staging hosts and false, the default, picks production.
     */
    public static boolean isDebugMode = false;
    public static boolean googleForcePointToUs = false;
    public static boolean facebookForcePointToUs = false;

    /**
     * Extra host that getDomain adds after the account host; when null or empty, getDomain returns
     * the account host alone.
     */
    public static String httpDNSHost;

	public static String ID_SERVER_CN_PRODUCT = "https://account-cn.passport.example/";
	public static String ID_SERVER_CN_TEST = "https://account-cn-staging.passport.example/";
	public static String ID_SERVER_US_PRODUCT = "https://account-us.passport.example/";
	public static String ID_SERVER_US_TEST = "https://account-us-staging.passport.example/";

	/**
	 * Starts as the CN production URL, and no code in this class assigns it again.
	 */
	public static String ID_SERVER_URL = ID_SERVER_CN_PRODUCT;

	/**
	 * 获取用户数据的地址
	 */
	public static String USER_SERVER_STAGING = "https://api-user-staging.passport.example/";
	public static String USER_SERVER_PRODUCT = "https://api-user.passport.example/";

	/**
	 * SDK版本号
	 */
	public static String SDK_VERSION = "v0.5.6";

    /**
     * Bare host names with no scheme and no trailing slash, unlike the URL constants around them;
     * getAccountDomain returns one of these two.
     */
    public static String ID_SERVER_DN_PRODUCT = "account.passport.example";
    public static String ID_SERVER_DN_STAGING = "account-staging.passport.example";
    public static String ID_SERVER_INDEX_PRODUCT = "https://account.passport.example/";
    public static String ID_SERVER_INDEX_STAGING = "https://account-staging.passport.example/";

	public static String ID_SERVER_HTTPS_PLACEHOLDER = "https://%s/";
    public static String SEARCH_SERVER_PRODUCT = "https://account.passport.example/v1/client/search";
    public static String SEARCH_SERVER_TEST = "https://account-staging.passport.example/v1/client/search";
    /**
     * Starts at production, and each getSearchDomain call overwrites it to match isDebugMode.
     */
    public static String SEARCH_SERVER_URL = SEARCH_SERVER_PRODUCT;

	public static boolean emailFaceSubscribe = true;

	/**
	 * id多域名,若多个域名以逗号隔开
	 */
	public static String getDomain() {
		// Example: with isDebugMode false and httpDNSHost set to h.example, the result is
		// account.passport.example,h.example. With httpDNSHost null or empty, no comma is added.
		String idServer = getAccountDomain();
		if (!TextUtils.isEmpty(httpDNSHost)) {
			idServer += ("," + httpDNSHost);
		}
		// PanLog.d prints only when PanLog debug logging is on, so this usually produces no
		// output.
		PanLog.d("getDomain:" +idServer);
		return idServer;
	}

	/**
	 * Returns a bare host, not a URL, which is what getDomain joins with commas.
	 */
	public static String getAccountDomain(){
		return isDebugMode ? ID_SERVER_DN_STAGING : ID_SERVER_DN_PRODUCT;
	}

	/**
	 * region is never read, so every region gets the same URL. The method sets the public
	 * SEARCH_SERVER_URL field and also returns it.
	 */
	public static String getSearchDomain(String region){
		SEARCH_SERVER_URL = isDebugMode ? SEARCH_SERVER_TEST : SEARCH_SERVER_PRODUCT;
		PanLog.d(SEARCH_SERVER_URL);
		return SEARCH_SERVER_URL;
	}

    /**
     * Returns a full URL that ends in '/', unlike getAccountDomain.
     */
    public static String getUserDomain() {
        return isDebugMode ? USER_SERVER_STAGING : USER_SERVER_PRODUCT;
    }


	/**
	 * 微信登陆
	 *
	 */
	public static class WechatConfig {
		/**
		 * Non-final static, so the same value serves every request until something reassigns it.
		 */
		public static String state = "wechat_sdk_demo_test";
	}

	public static class PATH {
		/**
		 * The timestamp is computed once, when PATH is first initialised, so every use in one
		 * process carries the same t value; only %s changes from use to use.
		 */
		public static final String CAPTCHA_URL = "captcha/%s?t=" + System.currentTimeMillis();

		/**
		 * Paths have no leading slash, and the base URLs above all end in '/', so joining a base
		 * and a path gives a single slash.
		 */
		public static final String GET_APP_TOKEN = "v1/client/app_tokens";
		/**
		 * In the registrations/ templates, the first %s is a path segment and any later %s values
		 * are query values.
		 */
		public static final String LOGIN = "registrations/%s/tokens";
		public static final String CHECK_BY_EMAIL_PHONE = "registrations/%s?country_code=%s";
		public static final String REGIST_BY_EMAIL_PHONE = "registrations/%s";
		/**
		 * RESET_PASSWORD ends in a bare '?' with no parameters. RESET_PASSWORD_1 takes three
		 * values in order: the segment, region, then marketing.
		 */
		public static final String RESET_PASSWORD = "registrations/%s/password?";
		public static final String RESET_PASSWORD_1 = "registrations/%s/password?region=%s&marketing=%s";
		public static final String CHANGE_URL = "registrations/%s/change";
		public static final String CHANGE_PASSWORD = "registrations/%s/password";
		/**
		 * Takes four values in order: the segment, sub, marketing, region. RESEND_CONFIRMATION_1
		 * drops sub and takes three.
		 */
		public static final String RESEND_CONFIRMATION = "registrations/%s/confirmation?sub=%s&marketing=%s&region=%s";
		public static final String RESEND_CONFIRMATION_1 = "registrations/%s/confirmation?marketing=%s&region=%s";

		//第三方平台登陆
		public static final String GET_OAUTHUSER_URL="registration?r=REQUESTER&t=REQUEST";
		public static final String REFRESH_ACCESS_URL="access?r=REQUESTER&t=REQUEST";


		/**
		 * From here on the fields are not final, so they can be reassigned at runtime, unlike the
		 * constants above.
		 */
		public static String VERIFY_APP_TOKEN = "v1/client/verify_app_token";
		public static String LOGOUT = "v1/client/logout";
		public static String RENEW_LOGIN_TOKEN = "v1/client/renew_login_token";
		public static String RELOGIN = "v1/client/re_login";
		public static String THIRD_PARTY_LOGIN = "v1/client/login";
		public static String BIND_ACCOUNT = "v1/client/bind_account";
		public static String UNBIND_ACCOUNT = "v1/client/unbind_account";
		public static String LIST_ACCOUNTS = "v1/client/list_accounts";
		/**
		 * Takes two path segments, in that order.
		 */
		public static String SMS_VERIFY = "registrations/%s/%s/verify";

		public static String THIRD_PARTY_LOGIN_V2 = "v2/client/login";
		/**
		 * 根据userID查询用户信息
		 */
		public static String USER_PROFILE = "v1/client/users/%s/profile";

		/**
		 * 使用第三方账号注册登陆态
		 */
		public static String REGISTER = "v1/client/register";

		/**
		 * 判断请求已验证的手机号
		 */
		public static String CHECK_SMS_BINDING = "registrations/%s/sms/binding?country_code=%s";

		/**
		 * Fixed path with no placeholders.
		 */
		public static String CHECK_USER_TRANSFER_COUNTRY = "v1/client/willMigrate";

		/**
		 * 使用第三方账号获取access token
		 */
		public static String THIRD_PARTY_ACCESS_TOKEN = "v1/client/thirdparty/access_token";

		/**
		 * 刷新access token
		 */
		public static String THIRD_PARTY_REFRESH_TOKEN = "v1/client/thirdparty/refresh_token";

	}

	/**
	 * Key name strings only. Some pairs differ just in spelling, such as AUTHCODE ("authCode") and
	 * AUTH_CODE ("auth_code"), or NICK_NAME and NICKNAME, so use the exact form the other side
	 * expects.
	 */
	public static class Params {
        public static final String DOMAIN = "domain";
        public static final String DOMAINS = "domains";
        public static final String CNAMES = "cnames";
        public static final String IPS = "ips";
        public static final String TTL = "ttl";
        public static final String APP_TTL = "app_ttl";
        public static final String LOGIN_TOKEN = "login_token";
		public static final String NAME = "name";
		public static final String EMAIL = "email";
		public static final String PHONE = "phone";
		public static final String PASSWORD = "password";
		public static final String CLIENT_ID = "client_id";
		public static final String COUNTRY_CODE = "country_code";

		public static final String TAG_PRO_SHOW = "pro_show_tag";
		public static final String TAG_FROM = "from_tag";

        public static final String ACCESSTOKEN_INFO = "accesstoken_info";
        public static final String ACCESS = "access";
        public static final String REFRESH_TOKEN = "refresh_token";
        public static final String EXPIRES_IN = "expires_in";
        public static final String APP_NAME = "app_name";
        public static final String SCOPE = "scope";
        /**
         * Capitalised, unlike the other keys, and the same as the HTTP Authorization header name.
         */
        public static final String AUTHORIZATION = "Authorization";



        public static final String REFRESH = "refresh";
        public static final String RESET = "reset";
        public static final String THIRDPARTY_INFO = "thirdparty_info";

        public static final String HM_THIRD_NAME = "hm_third_name";
        /**
         * Same value as IAccount.PROVIDER_NORMEZO_PHONE.
         */
        public static final String NORMEZO_PHONE = "normezo_phone";
        public static final String DEVICE_ID = "device_id";
        public static final String STATE = "state";
        public static final String CODE = "code";
        public static final String REDIRECT_URI = "redirect_uri";
        public static final String GRANT_TYPE = "grant_type";
        public static final String OAUTH_ID = "oauth_id";
        public static final String AUTHCODE = "authCode";
        public static final String AUTH_CODE = "auth_code";
        public static final String TOKEN_INFO = "token_info";
        public static final String APP_TOKEN = "app_token";
        public static final String ACCESS_TOKEN = "access_token";
        public static final String ALLOW_REGISTRATION = "allow_registration";
        public static final String RESULT = "result";
        /**
         * camelCase, unlike most keys here, which use underscores.
         */
        public static final String NEXT_ACTIONS = "nextActions";
        public static final String THIRD_ID = "third_id";
        public static final String THIRD_TOKEN = "third_token";
        public static final String THIRD_NAME = "third_name";
        public static final String THIRD_TYPE = "third_type";
        public static final String MUTIME_LONG = "mutime_long";
        public static final String MUTIME  = "mutime";

        public static final String USER_ID = "user_id";
        public static final String UID = "uid";
        public static final String TOKEN_ID = "token_id";

        public static final String MARKETING = "marketing";

        public static final String TARGET_REGION = "target_region";
        public static final String THIRD_TOKEN_ID = "third_token_id";

        public static final String OLD = "old";
        public static final String NEW = "new";

        public static final String PROVIDER = "provider";
        /**
         * Same value as IAccount.PROVIDER_NORMEZO_EMAIL.
         */
        public static final String NORMEZO = "normezo";
        public static final String TV = "tv";

        public static final String CAPTCHA = "captcha";
        public static final String METHOD = "method";

        public static final String CURRENT_REGION = "current_region";
        public static final String REGION = "region";
        public static final String BOND_DATE = "bond_date";
        public static final String REGIST_DATE = "regist_date";
        public static final String REGIST_INFO = "regist_info";
        public static final String TOKEN = "token";
        public static final String EXPIRATION = "expiration";
        /**
         * Region codes are lowercase.
         */
        public static final String CN = "cn";
        public static final String DN = "dn";
        public static final String US = "us";
        public static final String WATCH = "watch";
        public static final String PAD = "pad";
        public static final String SOURCE = "source";
        public static final String DEVICE_ID_TYPE = "device_id_type";
        public static final String LANG = "lang";
        public static final String APP_VERSION = "app_version";
        public static final String OS_VERSION = "os_version";
        public static final String PHONE_NUMBER = "phone_number";
        public static final String DEVICE_MODEL = "device_model";
        public static final String IMEI = "imei";
        public static final String MAC = "mac";
        public static final String UNKNOWN = "unknown";
        public static final String NICK_NAME = "nick_name";
        public static final String ERROR_CODE = "error_code";
        public static final String IS_NEW_USER = "is_new_user";
        public static final String DATA = "data";
        public static final String HOST = "host";

		public static final String USER_REGION = "user_region";

		public static final String ICON = "icon";

		public static final String REL = "rel";
		public static final String LOADING_VISIBILITY = "loading_visibility";

		/**
		 * These use hyphens, not underscores.
		 */
		public static final String API_DNS = "api-dns";
		public static final String ID_DNS = "id-dns";

		public static final String ERROR = "error";
		public static final String MESSAGE = "message";
        /** 小米帐号类型 */
        public static final String PROVIDER_MI = "xiaomi";
        /**
         * Same value as IAccount.PROVIDER_WECHAT; PROVIDER_MI above also matches
         * IAccount.PROVIDER_MI.
         */
        public static final String PROVIDER_WECHAT = "wechat";
        public static final String TAG_FROM_FACEBOOCK = "facebook_tag";

        //constant for all login/regist request/response
        public static final String OK = "ok";

        public static final String SUB = "sub";
        public static final String SUBSCRIPTIONS = "subscriptions";

        public static final String NICKNAME = "nickname";

        public static final String REQUEST_TOKEN = "request_token";
        public static final String TAG_FROM_MI = "mi_tag";
		public static final String OBJECTS = "objects";
		public static final String PROPERTIES = "properties";
		public static final String HREF = "href";
	}

}
