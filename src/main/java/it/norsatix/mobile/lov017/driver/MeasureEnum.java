package it.norsatix.mobile.lov017.driver;

/**
 * Measure enum value.
 */
public class MeasureEnum {

    /** valore enum */
    private int _valore;

    /** italian */
    private String it;
    /** english */
    private String en;
    /** french */
    private String fr;
    /** polish */
    private String pl;
    /** portuguese */
    private String pt;
    /** spanish */
    private String es;
    /** russian */
    private String ru;
    /** croatian */
    private String hr;
    /** czech */
    private String cs;
    /** german */
    private String de;
    /** chinese */
    private String zh;
    /** turkish */
    private String tr;
    /** romanian */
    private String ro;
    /** hungarian */
    private String hu;
    /** greek */
    private String el;
    /** indonesian */
    private String in;
    /** thai */
    private String th;

    /**
     * Get valore.
     *
     * @return Valore.
     */
    public int getValore() {
        // Raw enum value. Only this class's getters and setters touch it.
        return _valore;
    }

    /**
     * Set valore.
     *
     * @param valore Valore.
     */
    public void setValore(int valore) {
        this._valore = valore;
    }

    /**
     * Get italian language enum description.
     *
     * @return Enum description.
     */
    public String getIt() {
        return it;
    }

    /**
     * Set italian language enum description.
     *
     * @param it Enum description.
     */
    public void setIt(String it) {
        this.it = it;
    }

    /**
     * Get english language enum description.
     *
     * @return Enum description.
     */
    public String getEn() {
        return en;
    }

    /**
     * Set english language enum description.
     *
     * @param en Enum description.
     */
    public void setEn(String en) {
        this.en = en;
    }

    /**
     * Get french language enum description.
     *
     * @return Enum description.
     */
    public String getFr() {
        return fr;
    }

    /**
     * Set french language enum description.
     *
     * @param fr Enum description.
     */
    public void setFr(String fr) {
        this.fr = fr;
    }

    /**
     * Get polish language enum description.
     *
     * @return Enum description.
     */
    public String getPl() {
        return pl;
    }

    /**
     * Set polish language enum description.
     *
     * @param pl Enum description.
     */
    public void setPl(String pl) {
        this.pl = pl;
    }

    /**
     * Get spanish language enum description.
     *
     * @return Enum description.
     */
    public String getEs() {
        return es;
    }

    /**
     * Set spanish language enum description.
     *
     * @param es Enum description.
     */
    public void setEs(String es) {
        this.es = es;
    }

    /**
     * Get russian language enum description.
     *
     * @return Enum description.
     */
    public String getRu() {
        return ru;
    }

    /**
     * Set russian language enum description.
     *
     * @param ru Enum description.
     */
    public void setRu(String ru) {
        this.ru = ru;
    }

    /**
     * Get croatian language enum description.
     *
     * @return Enum description.
     */
    public String getHr() {
        return hr;
    }

    /**
     * Set croatian language enum description.
     *
     * @param hr Enum description.
     */
    public void setHr(String hr) {
        this.hr = hr;
    }

    /**
     * There are no getters for cs through th. Those values are read only through getDescription.
     */
    public void setCs(String cs) {
        this.cs = cs;
    }

    public void setDe(String de) {
        this.de = de;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }

    public void setTr(String tr) {
        this.tr = tr;
    }

    public void setRo(String ro) {
        this.ro = ro;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }

    public void setHu(String hu) {
        this.hu = hu;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public void setTh(String th) {
        this.th = th;
    }

    /**
     * Get enum description for a given language.
     *
     * @param lang Language to get description for.
     * @return Enum description.
     */
    public String getDescription(String lang) {
        // lang must not be null, or equalsIgnoreCase throws NullPointerException. Matching ignores
        // case but compares the whole code, so "EL" matches while "el-GR" does not. The returned
        // text can be null if that language was never set.
        if (lang.equalsIgnoreCase("it"))
            return it;
        else if (lang.equalsIgnoreCase("en"))
            return en;
        else if (lang.equalsIgnoreCase("fr"))
            return fr;
        else if (lang.equalsIgnoreCase("es"))
            return es;
        else if (lang.equalsIgnoreCase("pl"))
            return pl;
        else if (lang.equalsIgnoreCase("ru"))
            return ru;
        else if (lang.equalsIgnoreCase("hr"))
            return hr;
        else if (lang.equalsIgnoreCase("cs"))
            return cs;
        else if (lang.equalsIgnoreCase("de"))
            return de;
        else if (lang.equalsIgnoreCase("zh"))
            return zh;
        else if (lang.equalsIgnoreCase("tr"))
            return tr;
        else if (lang.equalsIgnoreCase("ro"))
            return ro;
        else if (lang.equalsIgnoreCase("pt"))
            return pt;
        else if (lang.equalsIgnoreCase("hu"))
            return hu;
        else if (lang.equalsIgnoreCase("el"))
            return el;
        else if (lang.equalsIgnoreCase("in"))
            return in;
        else if (lang.equalsIgnoreCase("th"))
            return th;
        // Unknown codes, such as "id" or "fr-CA", fall back to English. The result is null if
        // setEn was never called.
        return en;
    }

}
