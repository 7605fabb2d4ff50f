package co.jalrizo.corelib;

import java.io.Serializable;

/**
 * A dial rule: numbers matching matchPattern ('x' one dialable character, '?' any number of them)
 * lose prefixRemove and gain prefixAdd; useGSM hands the result to the system dialer.
 */
public class DialRule implements Serializable {
    static final long serialVersionUID = 1L;

    public String matchPattern = "";
    public String prefixRemove = "";
    public String prefixAdd = "";
    public boolean useGSM;
}
