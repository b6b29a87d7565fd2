package it.norsatix.mobile.lov017.driver;

/**
 * Driver parameter menu: one row of the menus file, kept for the family, model code or
 * model id of the loaded model.
 */
public class Menu {

    /** famiglia id */
    private int IdFamiglia;

    /** codice modello */
    private String CodiceModello;

    /** modello id */
    private int IdModello;

    /** menu code */
    private String Codice;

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
     * Set famiglia id.
     *
     * @param idFamiglia Famiglia id.
     */
    public void setIdFamiglia(int idFamiglia) {
        IdFamiglia = idFamiglia;
    }

    /**
     * Set codice modello.
     *
     * @param codiceModello Codice modello.
     */
    public void setCodiceModello(String codiceModello) {
        CodiceModello = codiceModello;
    }

    /**
     * Set modello id.
     *
     * @param idModello Modello id.
     */
    public void setIdModello(int idModello) {
        IdModello = idModello;
    }

    /**
     * Get menu code.
     *
     * @return Menu code.
     */
    public String getCodice() {
        return Codice;
    }

    /**
     * Set menu code.
     *
     * @param codice Menu code.
     */
    public void setCodice(String codice) {
        Codice = codice;
    }

    /**
     * Set italian language menu description.
     *
     * @param it Menu description.
     */
    public void setIt(String it) {
        this.it = it;
    }

    /**
     * Set english language menu description.
     *
     * @param en Menu description.
     */
    public void setEn(String en) {
        this.en = en;
    }

    /**
     * Set french language menu description.
     *
     * @param fr Menu description.
     */
    public void setFr(String fr) {
        this.fr = fr;
    }

    /**
     * Set polish language menu description.
     *
     * @param pl Menu description.
     */
    public void setPl(String pl) {
        this.pl = pl;
    }

    /**
     * Set spanish language menu description.
     *
     * @param es Menu description.
     */
    public void setEs(String es) {
        this.es = es;
    }

    /**
     * Set russian language menu description.
     *
     * @param ru Menu description.
     */
    public void setRu(String ru) {
        this.ru = ru;
    }

    /**
     * Set croatian language menu description.
     *
     * @param hr Menu description.
     */
    public void setHr(String hr) {
        this.hr = hr;
    }

    /**
     * Set czech language menu description.
     *
     * @param cs Menu description.
     */
    public void setCs(String cs) {
        this.cs = cs;
    }

    /**
     * Set german language menu description.
     *
     * @param de Menu description.
     */
    public void setDe(String de) {
        this.de = de;
    }

    /**
     * Set chinese language menu description.
     *
     * @param zh Menu description.
     */
    public void setZh(String zh) {
        this.zh = zh;
    }

    /**
     * Set turkish language menu description.
     *
     * @param tr Menu description.
     */
    public void setTr(String tr) {
        this.tr = tr;
    }

    /**
     * Set romanian language menu description.
     *
     * @param ro Menu description.
     */
    public void setRo(String ro) {
        this.ro = ro;
    }

    /**
     * Set portuguese language menu description.
     *
     * @param pt Menu description.
     */
    public void setPt(String pt) {
        this.pt = pt;
    }

    /**
     * Set hungarian language menu description.
     *
     * @param hu Menu description.
     */
    public void setHu(String hu) {
        this.hu = hu;
    }

    /**
     * Set greek language menu description.
     *
     * @param el Menu description.
     */
    public void setEl(String el) {
        this.el = el;
    }

    /**
     * Set indonesian language menu description.
     *
     * @param in Menu description.
     */
    public void setIn(String in) {
        this.in = in;
    }

    /**
     * Set thai language menu description.
     *
     * @param th Menu description.
     */
    public void setTh(String th) {
        this.th = th;
    }

    /**
     * Get menu description for a given language.
     *
     * @param lang Language to get description for.
     * @return Menu description.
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
