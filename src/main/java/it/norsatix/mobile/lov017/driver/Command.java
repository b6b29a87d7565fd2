package it.norsatix.mobile.lov017.driver;

/**
 * Driver command.
 */
public class Command {

    /** id modello comando */
    private int IdModelloComando;

    /** id comando */
    private int IdComando;

    /** id famiglia */
    private int IdFamiglia;

    /** codice modello */
    private String CodiceModello;

    /** id modello */
    private int IdModello;

    /** id indirizzo comando */
    private int IdIndirizzoComando;

    /** indirizzo modbus */
    private String IndirizzoModbus;

    /** valore */
    private int Valore;

    /** password protection and reboot flags */
    private int psw;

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
     * Get command model id.
     *
     * @return Model id.
     */
    public int getIdModelloComando() {
        return IdModelloComando;
    }

    /**
     * Set command model.
     *
     * @param idModelloComando Command model.
     */
    public void setIdModelloComando(int idModelloComando) {
        IdModelloComando = idModelloComando;
    }

    /**
     * Get command id.
     *
     * @return Command id.
     */
    public int getIdComando() {
        return IdComando;
    }

    /**
     * Set command id.
     *
     * @param idComando Command id.
     */
    public void setIdComando(int idComando) {
        IdComando = idComando;
    }

    /**
     * Get command family id.
     *
     * @return Command family id.
     */
    public int getIdFamiglia() {
        return IdFamiglia;
    }

    /**
     * Set command family id.
     *
     * @param idFamiglia Command family id.
     */
    public void setIdFamiglia(int idFamiglia) {
        IdFamiglia = idFamiglia;
    }

    /**
     * Get command code.
     *
     * @return Command code.
     */
    public String getCodiceModello() {
        return CodiceModello;
    }

    /**
     * Set command code,
     *
     * @param codiceModello Command code.
     */
    public void setCodiceModello(String codiceModello) {
        CodiceModello = codiceModello;
    }

    /**
     * Get command model id.
     *
     * @return Command model id.
     */
    public int getIdModello() {
        return IdModello;
    }

    /**
     * Set command model id.
     *
     * @param idModello Command model id.
     */
    public void setIdModello(int idModello) {
        IdModello = idModello;
    }

    /**
     * Get command address id.
     *
     * @return Command address id.
     */
    public int getIdIndirizzoComando() {
        return IdIndirizzoComando;
    }

    /**
     * Set command address id.
     *
     * @param idIndirizzoComando Command address id.
     */
    public void setIdIndirizzoComando(int idIndirizzoComando) {
        IdIndirizzoComando = idIndirizzoComando;
    }

    /**
     * Get modbus command address.
     *
     * @return Modbus command address.
     */
    public String getIndirizzoModbus() {
        return IndirizzoModbus;
    }

    /**
     * Set modbus command address.
     *
     * @param indirizzoModbus Modbus command address.
     */
    public void setIndirizzoModbus(String indirizzoModbus) {
        IndirizzoModbus = indirizzoModbus;
    }

    /**
     * Get value.
     *
     * @return Value.
     */
    public int getValore() {
        return Valore;
    }

    /**
     * Set value.
     *
     * @param valore Value.
     */
    public void setValore(int valore) {
        Valore = valore;
    }

    /**
     * Get italian language command description.
     *
     * @return Command description.
     */
    public String getIt() {
        return it;
    }

    /**
     * Set italian language command description.
     *
     * @param it Command description.
     */
    public void setIt(String it) {
        this.it = it;
    }

    /**
     * Get english language command description.
     *
     * @return Command description.
     */
    public String getEn() {
        return en;
    }

    /**
     * Set english language command description.
     *
     * @param en Command description.
     */
    public void setEn(String en) {
        this.en = en;
    }

    /**
     * Get french language command description.
     *
     * @return Command description.
     */
    public String getFr() {
        return fr;
    }

    /**
     * Set french language command description.
     *
     * @param fr Command description.
     */
    public void setFr(String fr) {
        this.fr = fr;
    }

    /**
     * Get polish language command description.
     *
     * @return Command description.
     */
    public String getPl() {
        return pl;
    }

    /**
     * Set polish language command description.
     *
     * @param pl Command description.
     */
    public void setPl(String pl) {
        this.pl = pl;
    }

    /**
     * Get spanish language command description.
     *
     * @return Command description.
     */
    public String getEs() {
        return es;
    }

    /**
     * Set spanish language command description.
     *
     * @param es Command description.
     */
    public void setEs(String es) {
        this.es = es;
    }

    /**
     * Get russian language command description.
     *
     * @return Command description.
     */
    public String getRu() {
        return ru;
    }

    /**
     * Set russian language command description.
     *
     * @param ru Command description.
     */
    public void setRu(String ru) {
        this.ru = ru;
    }

    /**
     * Get croatian language command description.
     *
     * @return Command description.
     */
    public String getHr() {
        return hr;
    }

    /**
     * Set croatian language command description.
     *
     * @param hr Command description.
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
     * Get user and advanced panel password protected.
     *
     * @return User and advanced panel password protected.
     */
    public int getPsw() {
        return psw;
    }

    /**
     * Set user and advanced panel password protected.
     *
     * @param psw User and advanced panel password protected.
     */
    public void setPsw(int psw) {
        // psw is a bit set. Bit 3 (8) is user protection, bit 4 (16) is advanced protection, and
        // bit 5 (32) means a reboot is required. Other bits are ignored by this class.
        this.psw = psw;
    }

    /**
     * Check if user level panel is protected.
     *
     * @return True if user protected.
     */
    public boolean isUserPwdprotected() {
        // Example: psw 40 is 32 + 8, so this returns true, isRebootRequired returns true, and
        // isAdvPwdprotected returns false.
        return ((psw & 8) != 0) ? true : false;
    }

    /**
     * Check if advanced level panel is protected.
     *
     * @return True if advanced protected.
     */
    public boolean isAdvPwdprotected() {
        // Example: psw 24 is 16 + 8, so both this and isUserPwdprotected return true.
        return ((psw & 16) != 0) ? true : false;
    }

    /**
     * Check if panel reboot is required.
     *
     * @return True if reboot is required.
     */
    public boolean isRebootRequired() {
        // Example: psw 16 has bit 5 clear, so no reboot is required even though the advanced panel
        // is protected.
        return ((psw & 32) != 0) ? true : false;
    }

    /**
     * Get command description for a given language.
     *
     * @param lang Language to get description for.
     * @return Command description.
     */
    public String getDescription(String lang) {
        // lang must not be null, or equalsIgnoreCase throws NullPointerException. The comparison
        // ignores case but must match the whole string: "EN" matches, but "pt-BR" does not match
        // "pt". The returned description can be null if that language was never set.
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
        // Unknown codes fall back to English, for example "pt-BR", or "id" (only "in" is matched).
        // The result is null if no English text was set either.
        return en;
    }

}
