package it.norsatix.mobile.lov017.driver;

/**
 * Driver check box menu: the description of one bit of a check box parameter.
 */
public class MenuParameterCkb {

    /** check box menu id */
    private int IdMenuParameterCkb;

    /** bit */
    private short Bit;

    // The descriptions are read back only through getDescription.
    /** italian */
    private String it;
    /** english */
    private String en;
    /** french */
    private String fr;
    /** polish */
    private String pl;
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
    /** portuguese */
    private String pt;
    /** hungarian */
    private String hu;
    /** greek */
    private String el;
    /** indonesian */
    private String in;
    /** thai */
    private String th;

    /**
     * Get check box menu id.
     *
     * @return Check box menu id.
     */
    public int getIdMenuParameterCkb() {
        return IdMenuParameterCkb;
    }

    /**
     * Set check box menu id.
     *
     * @param idMenuParameterCkb Check box menu id.
     */
    public void setIdMenuParameterCkb(int idMenuParameterCkb) {
        IdMenuParameterCkb = idMenuParameterCkb;
    }

    /**
     * Get bit.
     *
     * @return Bit.
     */
    public short getBit() {
        return Bit;
    }

    /**
     * Set bit.
     *
     * @param bit Bit.
     */
    public void setBit(short bit) {
        Bit = bit;
    }

    /**
     * Set italian language bit description.
     *
     * @param it Bit description.
     */
    public void setIt(String it) {
        this.it = it;
    }

    /**
     * Set english language bit description.
     *
     * @param en Bit description.
     */
    public void setEn(String en) {
        this.en = en;
    }

    /**
     * Set french language bit description.
     *
     * @param fr Bit description.
     */
    public void setFr(String fr) {
        this.fr = fr;
    }

    /**
     * Set polish language bit description.
     *
     * @param pl Bit description.
     */
    public void setPl(String pl) {
        this.pl = pl;
    }

    /**
     * Set spanish language bit description.
     *
     * @param es Bit description.
     */
    public void setEs(String es) {
        this.es = es;
    }

    /**
     * Set russian language bit description.
     *
     * @param ru Bit description.
     */
    public void setRu(String ru) {
        this.ru = ru;
    }

    /**
     * Set croatian language bit description.
     *
     * @param hr Bit description.
     */
    public void setHr(String hr) {
        this.hr = hr;
    }

    /**
     * Set czech language bit description.
     *
     * @param cs Bit description.
     */
    public void setCs(String cs) {
        this.cs = cs;
    }

    /**
     * Set german language bit description.
     *
     * @param de Bit description.
     */
    public void setDe(String de) {
        this.de = de;
    }

    /**
     * Set chinese language bit description.
     *
     * @param zh Bit description.
     */
    public void setZh(String zh) {
        this.zh = zh;
    }

    /**
     * Set turkish language bit description.
     *
     * @param tr Bit description.
     */
    public void setTr(String tr) {
        this.tr = tr;
    }

    /**
     * Set romanian language bit description.
     *
     * @param ro Bit description.
     */
    public void setRo(String ro) {
        this.ro = ro;
    }

    /**
     * Set portuguese language bit description.
     *
     * @param pt Bit description.
     */
    public void setPt(String pt) {
        this.pt = pt;
    }

    /**
     * Set hungarian language bit description.
     *
     * @param hu Bit description.
     */
    public void setHu(String hu) {
        this.hu = hu;
    }

    /**
     * Set greek language bit description.
     *
     * @param el Bit description.
     */
    public void setEl(String el) {
        this.el = el;
    }

    /**
     * Set indonesian language bit description.
     *
     * @param in Bit description.
     */
    public void setIn(String in) {
        this.in = in;
    }

    /**
     * Set thai language bit description.
     *
     * @param th Bit description.
     */
    public void setTh(String th) {
        this.th = th;
    }

    /**
     * Get bit description for a given language.
     *
     * @param lang Language to get description for.
     * @return Bit description.
     */
    public String getDescription(String lang) {
        // lang must not be null. Codes are compared whole, ignoring case; a listed code whose
        // text was never set gives null, and any other code gives the English text.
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
        return en;
    }

}
