/*
 * Holds the string constants and enums used to build tracking calls, with no mutable state. Values
 * that start with "track." are remote method names; the other strings are parameter keys, plus
 * language codes sent as values. The method names, ZID and COUNTER have no access modifier, so
 * only classes in com.meldelix.sdk.svcs can read them, while the keys and enums are public so
 * callers can fill parameter maps. Some keys share one string ("totalAmount", "locale",
 * "sendKeyOld"), so either constant of such a pair addresses the same map entry.
 */
package com.meldelix.sdk.svcs;

/**
 * This class defines the keys, method names and enums used for tracking calls
 * 
 */
public class TrackUtil {

    /**
     * Each "track." value here is a method name, not a parameter key; without an access modifier
     * it is visible only inside com.meldelix.sdk.svcs, so outside code must go through classes of
     * that package to issue these calls.
     */
    final static String                LOG_UNINSTALL                     = "track.logUninstall";

    final static String                LOG_INSTALL                       = "track.logInstall";

    final static String                LOG_MILESTONE                     = "track.logMilestone";

    final static String                LOG_VISIT                         = "track.logVisit";

    /**
     * This value begins with the whole of LOG_VISIT's value, as LOG_MESSAGE_SEND_KEY and
     * LOG_MESSAGE_CLICK_SEND_KEY begin with LOG_MESSAGE's; a prefix test such as
     * startsWith("track.logVisit") matches both, so compare whole strings when dispatching on
     * method names.
     */
    final static String                LOG_VISIT_SEND_KEY                = "track.logVisitSendKey";
    /**
     * This variable defines the install send key method
     */
    static final String                LOG_INSTALL_SEND_KEY              = "track.logInstallSendKey";

    final static String                LOG_GOODS_USE                     = "track.logGoodsUse";

    final static String                LOG_GOODS_PURCHASE                = "track.logGoodsPurchase";

    final static String                LOG_ECONOMY                       = "track.logEconomy";

    final static String                LOG_PAYMENT                       = "track.logPayment";

    /**
     * ZID is package-private while UID and ClientID are public, so code outside this package can
     * name "uid" and "clientId" through TrackUtil but not "zid".
     */
    final static String                ZID                               = "zid";

    public final static String         UID                               = "uid";

    /**
     * SET_USER_IP is the method name; the key for its value is USER_IP ("userIp") further down.
     */
    final static String                SET_USER_IP                       = "track.setUserIp";

    public final static String         ClientID                          = "clientId";

    final static String                LOG_PERF                          = "track.logPerf";

    final static String                LOG_MESSAGE                       = "track.logMessage";

    final static String                LOG_MESSAGE_SEND_KEY              = "track.logMessageSendKey";

    final static String                LOG_MESSAGE_CLICK_SEND_KEY        = "track.logMessageClickSendKey";

    final static String                LOG_MESSAGE_CLICK                 = "track.logMessageClick";

    final static String                LOG_COUNT                         = "track.logCount";

    final static String                LOG_COUNT_DETAIL                  = "track.logCountDetail";

    /**
     * COUNTER is package-private like the method names, though its value "counter" has no "track."
     * prefix.
     */
    static final String                COUNTER                           = "counter";

    final static String                LOG_LEVEL                         = "track.logLevel";

    final static String                LOG_SESSION                       = "track.logSession";

    final static String                LOG_DEMOGRAPHIC                   = "track.logDemographic";

    final static String                LOG_LANGUAGE                      = "track.logLanguage";

    final static String                LOG_DIRECT_PERMISSION             = "track.logDirectPermission";

    final static String                LOG_SOCIAL                        = "track.logSocial";

    final static String                LOG_NUM_FRIENDS                   = "track.logNumFriends";

    final static String                LOG_APP_FRIEND                    = "track.logAppFriend";

    final static String                REBUILD_SEND_KEY                  = "track.rebuildSendKey";

    final static String                BUILD_SEND_KEY                    = "track.buildSendkey";

    final static String                LOG_ASSOCIATE                     = "track.logAssociate";

    final static String                LOG_USER_AGENT                    = "track.logUserAgent";

    /**
     * The four source keys (fromTs, fromUid, fromSnid, fromClientId) and the four target keys
     * below (targetUid, targetClientId, targetGameId, targetSnid) do not match one to one: there
     * is a source timestamp but no target one, and a target game id but no source one.
     */
    public final static String         SOURCE_TIMESTAMP                  = "fromTs";

    public final static String         SOURCE_UID                        = "fromUid";

    public final static String         SOURCE_SNID                       = "fromSnid";

    public final static String         SOURCE_CLIENT_ID                  = "fromClientId";

    public final static String         TARGETUID                         = "targetUid";

    /**
     * VALUE ("value") is a key of its own; VALUE_1 to VALUE_4 ("value1" to "value4") are separate
     * keys, not indexes into it.
     */
    public final static String         VALUE                             = "value";

    public static final String         TARGET_CLIENT_ID                  = "targetClientId";

    public static final String         TARGET_GAME_ID                    = "targetGameId";

    public static final String         TARGET_SNID                       = "targetSnid";

    public final static String         ATTRIBUTE                         = "attribute";

    public final static String         GENUS                             = "genus";

    public final static String         PHYLUM                            = "phylum";

    /**
     * Amount keys run "amount1" to "amount4"; the ECONONOMY_ prefix on the last two names does not
     * appear in the strings sent.
     */
    public final static String         AMOUNT_1                          = "amount1";

    public final static String         AMOUNT_2                          = "amount2";

    public final static String         ECONONOMY_AMOUNT_3                = "amount3";

    public final static String         ECONONOMY_AMOUNT_4                = "amount4";

    /**
     * NUMBER_8 is declared apart from NUMBER_1 to NUMBER_7 but follows the same "numberN" pattern,
     * giving eight numbered numeric keys.
     */
    public final static String         NUMBER_8                          = "number8";

    public final static String         PAYMENT_TRANSACTION_ID            = "transId";

    public final static String         NUMBER_1                          = "number1";

    public final static String         NUMBER_2                          = "number2";

    public final static String         NUMBER_3                          = "number3";

    public final static String         NUMBER_4                          = "number4";

    public final static String         NUMBER_5                          = "number5";

    public final static String         NUMBER_6                          = "number6";

    public final static String         NUMBER_7                          = "number7";

    /**
     * String keys run "string1" to "string8" and currency keys "currency1" to "currency4"; each is
     * a flat key, so a map or JSON object holds one value per slot and a second put on the same
     * slot replaces the first.
     */
    public final static String         STRING_1                          = "string1";

    public final static String         STRING_2                          = "string2";

    public final static String         STRING_3                          = "string3";

    public final static String         STRING_4                          = "string4";

    public final static String         STRING_5                          = "string5";

    public final static String         STRING_6                          = "string6";

    public final static String         STRING_7                          = "string7";

    public final static String         STRING_8                          = "string8";

    public final static String         CURRENCY_1                        = "currency1";

    public final static String         CURRENCY_2                        = "currency2";

    public final static String         CURRENCY_3                        = "currency3";

    public final static String         CURRENCY_4                        = "currency4";

    public final static String         CHANNEL                           = "channel";

    public final static String         EXTERNAL_SEND_ID                  = "externalSendId";

    public final static String         CLASS                             = "class";

    public final static String         ATTRIBUTE_1                       = "attribute1";

    /**
     * Click types are three separate keys, "clickType1" to "clickType3".
     */
    public final static String         MESSAGE_CLICK_TYPE_1              = "clickType1";

    public final static String         MESSAGE_CLICK_TYPE_2              = "clickType2";

    public final static String         MESSAGE_CLICK_TYPE_3              = "clickType3";

    public final static String         GOODS_NAME                        = "goodsName";

    public final static String         GOODS_TYPE                        = "goodsType";

    public final static String         GOODS_USE_TYPE                    = "useType";

    public final static String         GOODS_ITEM_CODE                   = "itemCode";

    public final static String         GOODS_SUBTYPE                     = "goodsSubType";

    /**
     * GOODS_TOTAL_AMOUNT holds the same "totalAmount" string as TOTAL_AMOUNT, so putting both into
     * one map keeps only the value put last.
     */
    public final static String         GOODS_TOTAL_AMOUNT                = "totalAmount";

    public final static String         GOODS_FREE_AMOUNT                 = "freeAmount";

    public final static String         GOODS_PAID_AMOUNT                 = "paidAmount";

    public final static String         GOODS_FREE_BALANCE                = "freeBalance";

    public final static String         GOODS_PAID_BALANCE                = "paidBalance";

    // Log_Count
    public final static String         KEY                               = "key";

    /**
     * VALUE_1 to VALUE_4 are listed under the Log_Count comment with KEY.
     */
    public final static String         VALUE_1                           = "value1";

    public final static String         VALUE_2                           = "value2";

    public final static String         VALUE_3                           = "value3";

    public final static String         VALUE_4                           = "value4";

    public final static String         METRIC                            = "metric";

    public final static String         KINGDOM                           = "kingdom";

    public final static String         FAMILY                            = "family";

    public final static String         LEVEL                             = "level";

    // Visit
    public final static String         CLIENT_TIMESTAMP                  = "clientDeviceTs";

    /**
     * This key is "isActive" and LANGUAGE_WAS_CHANGED's is "isChanged"; key strings often differ
     * from constant names, so match server fields by value.
     */
    public final static String         VISIT_IS_ACTIVE                   = "isActive";

    // Session
    public final static String         SESSION_START_TIMESTAMP           = "startTs";

    /**
     * The session keys "startTs", "endTs" and "activeTime" are names only; no unit or type for
     * their values is fixed here.
     */
    public final static String         SESSION_END_TIMESTAMP             = "endTs";

    public final static String         SESSION_ACTIVE_TIME               = "activeTime";

    // demographic
    public final static String         DEMOGRAPHIC_GENDER                = "gender";

    /**
     * DEMOGRAPHIC_LOCALE and LOCALE both hold "locale", so either constant sets the same entry.
     */
    public final static String         DEMOGRAPHIC_LOCALE                = "locale";

    public final static String         DEMOGRAPHIC_COUNTRY               = "country";

    public final static String         DEMOGRAPHIC_CITY                  = "city";

    public final static String         DEMOGRAPHIC_STATE                 = "state";

    public final static String         DEMOGRAPHIC_ZIP                   = "zip";

    public final static String         DEMOGRAPHIC_TIME_ZONE             = "timezone";

    /**
     * "ipCountry" is a key distinct from DEMOGRAPHIC_COUNTRY's "country", so both can be sent in
     * one call.
     */
    public final static String         DEMOGRAPHIC_IP_COUNTRY            = "ipCountry";

    public final static String         DEMOGRAPHIC_USER_NAME             = "userName";

    public final static String         DEMOGRAPHIC_EMAIL                 = "email";

    public final static String         DEMOGRAPHIC_FIRST_NAME            = "firstName";

    public final static String         DEMOGRAPHIC_LAST_NAME             = "lastName";

    public final static String         DEMOGRAPHIC_PICTURE_URL           = "pictureUrl";

    public final static String         DEMOGRAPHIC_AGE                   = "age";

    public final static String         DEMOGRAPHIC_BIRTH_DATE            = "birthdate";

    // Social
    public final static String         SOCIAL_ACTION_Object              = "actionObject";

    public final static String         SOCIAL_AMOUNT                     = "amount";

    /**
     * Three list keys exist with different strings: "targetZidList" here, FRIEND_ZID_LIST's
     * "friendZidList" and MESSAGE_TO_ZID_LIST's "toZidList"; they do not stand in for one another.
     */
    public final static String         SOCIAL_TARGET_ZID_LIST            = "targetZidList";

    public final static String         STATUS                            = "status";

    public final static String         LANGUAGE                          = "language";

    public static final String         NUM_FRIENDS                       = "numFriends";

    public static final String         TOTAL_AMOUNT                      = "totalAmount";

    /**
     * The key string is "currencyFlow", without the "Type" in the constant's name.
     */
    public static final String         CURRENCY_FLOW_TYPE                = "currencyFlow";

    /**
     * Each override key is a different string from its plain key, e.g. OVERRIDE_CHANNEL
     * "overrideChannel" against CHANNEL "channel", so a map can carry both and setting one never
     * replaces the other.
     */
    public static final String         OVERRIDE_SOURCE_CLIENT_ID         = "overrideFromClientId";

    public static final String         OVERRIDE_TARGET_CLIENT_ID         = "overrideTargetClientId";

    public static final String         OVERRIDE_TARGET_UID               = "overrideTargetUid";

    public static final String         OVERRIDE_TARGET_GAME_ID           = "overrideTargetGameId";

    public static final String         OVERRIDE_TARGET_SNID              = "overrideTargetSnid";

    public static final String         OVERRIDE_CHANNEL                  = "overrideChannel";

    public static final String         OVERRIDE_EXTERNAL_SEND_ID         = "overrideExternalSendid";

    /**
     * Five override slots, "overrideKey1" to "overrideKey5"; there is no plain "keyN" series they
     * pair with, only the single KEY ("key").
     */
    public static final String         OVERRIDE_KEY_1                    = "overrideKey1";

    public static final String         OVERRIDE_KEY_2                    = "overrideKey2";

    public static final String         OVERRIDE_KEY_3                    = "overrideKey3";

    public static final String         OVERRIDE_KEY_4                    = "overrideKey4";

    public static final String         OVERRIDE_KEY_5                    = "overrideKey5";

    /**
     * Despite its name, this constant's value is "overrideFromTime", in the override family of
     * keys.
     */
    public static final String         MESSAGE_FROM_TIME                 = "overrideFromTime";

    public static final String         SEND_KEY                          = "sendKey";

    /**
     * OVERRIDE_SEND_KEY and SEND_KEY_OLD both hold "sendKeyOld", so they address one entry;
     * SEND_KEY ("sendKey") is the distinct key.
     */
    public static final String         OVERRIDE_SEND_KEY                 = "sendKeyOld";

    public static final String         CREATE_NEW_SEND_TIME              = "createNewSendTime";

    public static final String         SEND_KEY_OLD                      = "sendKeyOld";

    public static final String         ACTION                            = "action";

    /**
     * The key string is "milestone".
     */
    public static final String         MILESTON_NAME                     = "milestone";

    public static final String         PAYMENT_PROVIDER                  = "provider";

    public static final String         FRIEND_UIDS                       = "friendUids";

    public static final String         FRIEND_ZID_LIST                   = "friendZidList";

    /**
     * "sampleByUser" and "sampleRate" are two independent keys; no value range for the rate is set
     * here.
     */
    public static final String         SAMPLE_BY_USER                    = "sampleByUser";

    public static final String         SAMPLE_RATE                       = "sampleRate";

    public static final String         LANGUAGE_WAS_CHANGED              = "isChanged";

    public static final String         EXPERIMENT_NAME                   = "experimentName";

    public static final String         USER_IP                           = "userIp";

    // Locale
    public static final String         LOCALE                            = "locale";

    /**
     * Language codes are lower-case two-letter ISO 639-1 style codes, except LANGUAGE_UNKNOWN
     * ("xx") and LANGUAGE_SIMPLIFIED_CHIENESE ("zchn"), which lie outside that set.
     */
    public static final String         LANGUAGE_ARABIC                   = "ar";

    public static final String         LANGUAGE_GERMAN                   = "de";

    public static final String         LANGUAGE_ENGLISH                  = "en";

    public static final String         LANGUAGE_SPANISH                  = "es";

    public static final String         LANGUAGE_FRENCH                   = "fr";

    public static final String         LANGUAGE_INDONESIAN               = "id";

    public static final String         LANGUAGE_ITALIAN                  = "it";

    public static final String         LANGUAGE_JAPANESE                 = "ja";

    public static final String         LANGUAGE_KOREAN                   = "ko";

    public static final String         LANGUAGE_MALAY                    = "ms";

    public static final String         LANGUAGE_PORTUGESE                = "pt";

    public static final String         LANGUAGE_RUSSIAN                  = "ru";

    public static final String         LANGUAGE_UNKNOWN                  = "xx";

    public static final String         LANGUAGE_CHINESE                  = "zh";

    /**
     * At four characters, this is the one language value longer than two letters, so length checks
     * that assume two-letter codes will reject it.
     */
    public static final String         LANGUAGE_SIMPLIFIED_CHIENESE      = "zchn";

    public static final String         LANGUAGE_THAI                     = "th";

    public static final String         LANGUAGE_TURKISH                  = "tr";

    public static final String         LANGUAGE_DANISH                   = "da";

    public static final String         LANGUAGE_DUTCH                    = "nl";

    public static final String         LANGUAGE_NORWEGIAN                = "nb"; // Norwegian
                                                                                // uses "nb" (bokmal)
                                                                                // or "nn"
                                                                                // (nynorsk)

    public static final String         LANGUAGE_POLISH                   = "pl";

    public static final String         LANGUAGE_SWEDISH                  = "sv";

    /**
     * "toUid" names a single recipient, while MESSAGE_TO_ZID_LIST ("toZidList") names a list.
     */
    public static final String         MESSAGE_TO_UID                    = "toUid";

    public static final String         MESSAGE_TO_ZID_LIST               = "toZidList";

    /**
     * USER_AGENT ("userAgent") holds the whole user agent; "browser", "version" and "os" are
     * separate keys for its parts.
     */
    public static final String         USER_AGENT                        = "userAgent";

    public static final String         USER_AGENT_BROWSER                = "browser";

    public static final String         USER_AGENT_VERSION                = "version";

    public static final String         USER_AGENT_OS                     = "os";

    /**
     * Constants are lower case so name() and the default toString() give the exact text to send,
     * e.g. PerfMetric.mem_usage yields "mem_usage"; valueOf matches that text case-sensitively and
     * throws IllegalArgumentException for an unknown value.
     */
    public static enum PerfMetric
    {
        api, fps, bandwidth, mem_usage, transition, request, load, error, timing
    }

    /**
     * As in every enum here, reordering constants changes ordinal() and compareTo results but not
     * name().
     */
    public static enum FriendAction
    {
        add, remove
    }

    /**
     * Underscores in these names carry through to name(), e.g. num_sn_friends yields
     * "num_sn_friends".
     */
    public static enum FriendMetric
    {
        num_neighbor, num_sn_friends, num_friends_with_app, num_non_friend_neighbors
    }

    /**
     * Eleven providers are declared; their names serve directly as values, e.g. fb_credits yields
     * "fb_credits".
     */
    public static enum PaymentProvider
    {
        android, att, fb_credits, game_card, global_collect, itunes, offerpal, paymentech, paypal, sprint, tmobile
    }

    /**
     * Two constants, grant and deny, whose names are the values sent.
     */
    public static enum PermissionAction
    {
        grant, deny
    }

    /**
     * Two constants, consumable and durable, whose names are the values sent.
     */
    public static enum GoodsType
    {
        consumable, durable
    }

    public static enum GoodsSubType
    {
        /**
         * A constant cannot be spelled null because null is a reserved literal in Java, so it is
         * named Null and its text is corrected in its own class body.
         */
        perpetual, Null {
            @Override
            public String toString() {

                // Null.toString() returns "null", but name() still returns "Null" and
                // valueOf("null") throws IllegalArgumentException; because Null has a class body,
                // Null.getClass() is an anonymous subclass, so use getDeclaringClass() to get
                // GoodsSubType.
                return "null";
            }
        }
    }
}
