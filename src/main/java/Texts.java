/*
 * Holds the application's fixed user-facing strings, resource paths and identifiers as static
 * constants, plus an expiry moment built once when the class loads. The Calendar is the only
 * object built here; the static block sets its fields right after getInstance().
 */
import java.util.Calendar;

public class Texts {

    /**
     * AboutCanvas joins this into the About text.
     */
    public static final String VERSION = "5.00";
    public static final String RECORD_STORE_NAME = "MKAQRS_record";
    public static final String FEATURE_NOT_AVAILABLE_TITLE = "Feature not available";
	public static final String PRO_ONLY_MESSAGE = "This feature is only available in QuranReader Pro (Advanced version)\n Download the Pro version from www.qsoft.example/buy";

    /* Help Messages */
    public static final String HELP_TITLE = "Help";
 
    public static final String HELP_TEXT = "How to request new features\n\n" +
            "If you would like to see something added to Quran Reader, please raise your voice at: support@qsoft.example.\n\n\n" +
            "How to contact us\n\nPlease read the 'About us' section for more details.\n\n\n" +
            "How to report a bug\n\nPlease write to support@qsoft.example with full details of the problem, how to reproduce it and the version and translation you're using.";
    
    
    /* 'Tell a Friend' */
    public static final String TELL_FRIEND_TITLE = "Tell a Friend about Quran Reader";
    public static final String MOBILE_NUMBER_LABEL = "Mobile Number:";
    public static final String TELL_FRIEND_PROMPT = "Enter a mobile phone number, e.g: 0044700000000, to tell them about this product";

    /* Other */

    public static final String VERSE_PROMPT = "Enter verse number:";
    public static final String APP_NAME = "Quran Reader AR";
    public static final String APP_TITLE = "Quran Reader [AR/MK]";
    public static final String GOTO_VERSE_TITLE = "Goto verse";
    public static final String VERSE_NOT_FOUND = "Verse number not found";
    public static final String INVALID_VERSE = "Invalid verse";
    public static final String PRO_FEATURES_MESSAGE = "QuranReader Pro has more features! \nDownload from www.qsoft.example/buy";

    public static final String INVALID_PHONE = "Please enter a valid phone number";
    public static final String INVALID_NUMBER = "Invalid number";

    public static final String MOBILE_PROMO = "You can now read the Quran on your mobile phone! Download 'Quran Reader for mobiles' from www.qsoft.example/buy";

    public static final String PLEASE_WAIT = "Please wait...";
    public static final String SENDING_SMS = "Sending your friend a standard Text message... please wait...";
    public static final String OK = "Ok";
    public static final String TRANSLATION_SETTINGS = "Translation Settings";
    public static final String BOTH_LANGUAGES = "English & Arabic";
    public static final String ENGLISH_ONLY = "English Only";
    public static final String ARABIC_ONLY = "Arabic Only";
    public static final String CANCEL = "Cancel";
    public static final String EXPIRED_TITLE = "Copy has expired";
    public static final String EXPIRED_MESSAGE = "Your copy has expired. Please get a FREE update from www.qsoft.example";

    /* Images */

    public static final String SELECTOR_IMAGE = "/images/selector.png";
    public static final String BISM_IMAGE = "/images/bism.png";
    public static final String TITLE_IMAGE = "/images/title.png";

    /**
     * The text form of the expiry, kept beside the Calendar below; the two are set independently,
     * so a change to one must be copied to the other.
     */
    public static String EXPIRY_DATE = "2061-05-20";

    /**
     * getInstance() starts at the current time in the default zone, so the static block overwrites
     * every field down to milliseconds; otherwise the moment the class loaded would carry into the
     * expiry.
     */
    public static java.util.Calendar expiry = Calendar.getInstance();
    static {
        // Calendar.MONTH counts from 0, so this value is one less than the month number written in
        // EXPIRY_DATE.
        expiry.set(Calendar.MONTH, 4);
        expiry.set(Calendar.DAY_OF_MONTH, 20);
        expiry.set(Calendar.YEAR, 2061);
        expiry.set(Calendar.HOUR_OF_DAY, 00);
        expiry.set(Calendar.MINUTE, 00);
        expiry.set(Calendar.SECOND, 00);
        expiry.set(Calendar.MILLISECOND, 00);
    }
}
