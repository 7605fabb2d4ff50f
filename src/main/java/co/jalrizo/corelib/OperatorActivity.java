package co.jalrizo.corelib;

/**
 * The operator build types that R.string.sessioncloud_type is compared with.
 */
public class OperatorActivity {
    public static final String WHITELABEL = "whitelabel";
    public static final String BRAND = "brand";
}
