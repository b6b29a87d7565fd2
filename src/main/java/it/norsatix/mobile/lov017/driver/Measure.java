package it.norsatix.mobile.lov017.driver;

/**
 * Driver measure.
 */
public class Measure {

    /**
     * Sentinel held by maskBegin and maskEnd while no mask has been parsed.
     */
    public final static int NO_MASK = -1;

    /** measure model id */
    private int IdModelloMisura;

    /** measure id */
    private int IdMisura;

    /** famiglia id */
    private int IdFamiglia;

    /** codice modello */
    private String CodiceModello;

    /** modello id */
    private int IdModello;

    /** indirizzo id */
    private int IdIndirizzo;

    /** id menu misura */
    private int IdMenuMisura;

    /** indicatore default */
    private String IndicatoreDefault;

    /** unità di misura */
    private String UM;

    /** tipo */
    private String Tipo;

    /** scalabile */
    private boolean Scalabile;

    /** id misura minimo */
    private int IdMisuraMin;

    /** id misura massimo */
    private int IdMisuraMax;

    /** id misura average */
    private int IdMisuraAvg;

    /** indirizzo modbus */
    private String IndirizzoModbus;

    /** lunghezza */
    private short Lunghezza;

    /** formato */
    private String Formato;

    /** scala */
    private int Scala;

    /** id misura enumeratore */
    private int IdMisuraEnumeratore;

    /** precisione */
    private short Precisione;

    /** maschera */
    private String Mask;

    /** inizio maschera */
    private short maskBegin = NO_MASK;

    /** fine maschera */
    private short maskEnd = NO_MASK;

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

    /** short italian */
    private String itShort;
    /** short english */
    private String enShort;
    /** short french */
    private String frShort;
    /** short polish */
    private String plShort;
    /** short spanish */
    private String esShort;
    /** short russian */
    private String ruShort;
    /** short croatian */
    private String hrShort;
    /** short czech */
    private String csShort;
    /** short german */
    private String deShort;
    /** short chinese */
    private String zhShort;
    /** short turkish */
    private String trShort;
    /** short romanian */
    private String roShort;
    /** short portuguese */
    private String ptShort;
    /** short hungarian */
    private String huShort;
    /** short greek */
    private String elShort;
    /** short indonesian */
    private String inShort;
    /** short thai */
    private String thShort;

    /**
     * Get measure model id.
     *
     * @return Model id.
     */
    public int getIdModelloMisura() {
        return IdModelloMisura;
    }

    /**
     * Set measure model id.
     *
     * @param idModelloMisura Measure model id.
     */
    public void setIdModelloMisura(int idModelloMisura) {
        IdModelloMisura = idModelloMisura;
    }

    /**
     * Get measure id.
     *
     * @return Measure id.
     */
    public int getIdMisura() {
        return IdMisura;
    }

    /**
     * Set measure id.
     *
     * @param idMisura Measure id.
     */
    public void setIdMisura(int idMisura) {
        IdMisura = idMisura;
    }

    /**
     * Get family id.
     *
     * @return Famiglia id.
     */
    public int getIdFamiglia() {
        return IdFamiglia;
    }

    /**
     * Set family id.
     *
     * @param idFamiglia Family id.
     */
    public void setIdFamiglia(int idFamiglia) {
        IdFamiglia = idFamiglia;
    }

    /**
     * Get device code.
     *
     * @return Device code.
     */
    public String getCodiceModello() {
        return CodiceModello;
    }

    /**
     * Set device code.
     *
     * @param codiceModello Device code.
     */
    public void setCodiceModello(String codiceModello) {
        CodiceModello = codiceModello;
    }

    /**
     * Get model id.
     *
     * @return Model id.
     */
    public int getIdModello() {
        return IdModello;
    }

    /**
     * Set model id.
     *
     * @param idModello Model id.
     */
    public void setIdModello(int idModello) {
        IdModello = idModello;
    }

    /**
     * Get address id.
     *
     * @return Address id.
     */
    public int getIdIndirizzo() {
        return IdIndirizzo;
    }

    /**
     * Set address id.
     *
     * @param idIndirizzo Address id.
     */
    public void setIdIndirizzo(int idIndirizzo) {
        IdIndirizzo = idIndirizzo;
    }

    /**
     * Get measure menu id.
     *
     * @return Measure menu id.
     */
    public int getIdMenuMisura() {
        return IdMenuMisura;
    }

    /**
     * Set measure menu id.
     *
     * @param idMenuMisura Measure menu id.
     */
    public void setIdMenuMisura(int idMenuMisura) {
        IdMenuMisura = idMenuMisura;
    }

    /**
     * Get default indicator.
     *
     * @return Default indicator.
     */
    public String getIndicatoreDefault() {
        return IndicatoreDefault;
    }

    /**
     * Set default indicator.
     *
     * @param indicatoreDefault Default indicator.
     */
    public void setIndicatoreDefault(String indicatoreDefault) {
        IndicatoreDefault = indicatoreDefault;
    }

    /**
     * Get measure unit.
     *
     * @return Measure unit.
     */
    public String getUM() {
        return UM;
    }

    /**
     * Set measure unit.
     *
     * @param um Measure unit.
     */
    public void setUM(String um) {
        UM = um;
    }

    /**
     * Get measure type.
     *
     * @return Measure type.
     */
    public String getTipo() {
        return Tipo;
    }

    /**
     * Set measure type.
     *
     * @param tipo Measure type.
     */
    public void setTipo(String tipo) {
        Tipo = tipo;
    }

    /**
     * Check if measure is scalable.
     *
     * @return True if scalable, false otherwise.
     */
    public boolean isScalabile() {
        return Scalabile;
    }

    /**
     * Set measure as scalable.
     *
     * @param scalabile Scalability.
     */
    public void setScalabile(boolean scalabile) {
        Scalabile = scalabile;
    }

    /**
     * Get measure min id.
     *
     * @return Measure min id.
     */
    public int getIdMisuraMin() {
        return IdMisuraMin;
    }

    /**
     * Set measure min id.
     *
     * @param idMisuraMin Measure min id.
     */
    public void setIdMisuraMin(int idMisuraMin) {
        IdMisuraMin = idMisuraMin;
    }

    /**
     * Get measure max id.
     *
     * @return Measure max id.
     */
    public int getIdMisuraMax() {
        return IdMisuraMax;
    }

    /**
     * Set measure max id.
     *
     * @param idMisuraMax Measure max id.
     */
    public void setIdMisuraMax(int idMisuraMax) {
        IdMisuraMax = idMisuraMax;
    }

    /**
     * Get IdMisuraAvg.
     *
     * @return Measure Avg id.
     */
    public int getIdMisuraAvg() {
        return IdMisuraAvg;
    }

    /**
     * Set measure average id.
     *
     * @param idMisuraAvg Measure average id.
     */
    public void setIdMisuraAvg(int idMisuraAvg) {
        IdMisuraAvg = idMisuraAvg;
    }

    /**
     * Get modbus address.
     *
     * @return Modbus address.
     */
    public String getIndirizzoModbus() {
        return IndirizzoModbus;
    }

    /**
     * Set modbus address.
     *
     * @param indirizzoModbus Modbus address.
     */
    public void setIndirizzoModbus(String indirizzoModbus) {
        IndirizzoModbus = indirizzoModbus;
    }

    /**
     * Get modbus address length.
     *
     * @return Length.
     */
    public short getLunghezza() {
        return Lunghezza;
    }

    /**
     * Set modbus address length.
     *
     * @param lunghezza Length.
     */
    public void setLunghezza(short lunghezza) {
        Lunghezza = lunghezza;
    }

    /**
     * Get modbus address format.
     *
     * @return Format.
     */
    public String getFormato() {
        return Formato;
    }

    /**
     * Set modbus address format.
     *
     * @param formato Format.
     */
    public void setFormato(String formato) {
        Formato = formato;
    }

    /**
     * Get modbus address scale.
     *
     * @return Scale.
     */
    public int getScala() {
        return Scala;
    }

    /**
     * Set modbus address scale.
     *
     * @param scala Scale.
     */
    public void setScala(int scala) {
        Scala = scala;
    }

    /**
     * Get measure enum id.
     *
     * @return Measure enum id.
     */
    public int getIdMisuraEnumeratore() {
        return IdMisuraEnumeratore;
    }

    /**
     * Set measure enum id.
     *
     * @param idMisuraEnumeratore Measure enum id.
     */
    public void setIdMisuraEnumeratore(int idMisuraEnumeratore) {
        IdMisuraEnumeratore = idMisuraEnumeratore;
    }

    /**
     * Get measure precision.
     *
     * @return Measure precision.
     */
    public short getPrecisione() {
        return Precisione;
    }

    /**
     * Set measure precision.
     *
     * @param precisione Measure precision.
     */
    public void setPrecisione(short precisione) {
        Precisione = precisione;
    }

    /**
     * Get mask.
     *
     * @return String mask.
     */
    public String getMask() {
        return Mask;
    }

    /**
     * Set mask.
     *
     * @param mask Mask.
     */
    public void setMask(String mask) {
        // The raw string is stored before parsing. getMask therefore returns the input even when
        // the bounds could not be read from it.
        Mask = mask;
        // mask must not be null, or equals throws NullPointerException. The expected format is
        // "begin,end": "3,7" gives maskBegin 3 and maskEnd 7. An empty string leaves both bounds
        // unchanged. A part that is not a number or lies outside the short range (-32768..32767)
        // throws NumberFormatException. That exception is caught here, and the bounds parsed up to
        // that point are kept. For example, "3,x" sets maskBegin to 3 and leaves maskEnd as it
        // was. Parts after the second comma are ignored.
        try {
            if (!mask.equals("")) {
                maskBegin = Short.parseShort(mask.split(",")[0]);
                // A mask without a comma has no element 1 and throws
                // ArrayIndexOutOfBoundsException, which this catch does not handle.
                maskEnd = Short.parseShort(mask.split(",")[1]);
            }
        } catch (NumberFormatException e) {
            //Do nothing, mask is already asssigned.
        }
    }

    /**
     * Get italian language measure description.
     *
     * @return Measure description.
     */
    public String getIt() {
        return it;
    }

    /**
     * Set italian language measure description.
     *
     * @param it Measure description.
     */
    public void setIt(String it) {
        this.it = it;
    }

    /**
     * Get english language measure description.
     *
     * @return Measure description.
     */
    public String getEn() {
        return en;
    }

    /**
     * Set english language measure description.
     *
     * @param en Measure description.
     */
    public void setEn(String en) {
        this.en = en;
    }

    /**
     * Get french language measure description.
     *
     * @return Measure description.
     */
    public String getFr() {
        return fr;
    }

    /**
     * Set french language measure description.
     *
     * @param fr Measure description.
     */
    public void setFr(String fr) {
        this.fr = fr;
    }

    /**
     * Get polish language measure description.
     *
     * @return Measure description.
     */
    public String getPl() {
        return pl;
    }

    /**
     * Set polish language measure description.
     *
     * @param pl Measure description.
     */
    public void setPl(String pl) {
        this.pl = pl;
    }

    /**
     * Get spanish language measure description.
     *
     * @return Measure description.
     */
    public String getEs() {
        return es;
    }

    /**
     * Set spanish language measure description.
     *
     * @param es Measure description.
     */
    public void setEs(String es) {
        this.es = es;
    }

    /**
     * Get russian language measure description.
     *
     * @return Measure description.
     */
    public String getRu() {
        return ru;
    }

    /**
     * Set russian language measure description.
     *
     * @param ru Measure description.
     */
    public void setRu(String ru) {
        this.ru = ru;
    }

    public String getHr() {
        return hr;
    }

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

    public String getItShort() {
        return itShort;
    }

    public void setItShort(String itShort) {
        this.itShort = itShort;
    }

    public String getEnShort() {
        return enShort;
    }

    public void setEnShort(String enShort) {
        this.enShort = enShort;
    }

    public String getFrShort() {
        return frShort;
    }

    public void setFrShort(String frShort) {
        this.frShort = frShort;
    }

    public String getPlShort() {
        return plShort;
    }

    public void setPlShort(String plShort) {
        this.plShort = plShort;
    }

    public String getEsShort() {
        return esShort;
    }

    public void setEsShort(String esShort) {
        this.esShort = esShort;
    }

    public String getRuShort() {
        return ruShort;
    }

    public void setRuShort(String ruShort) {
        this.ruShort = ruShort;
    }

    public String getHrShort() {
        return hrShort;
    }

    public void setHrShort(String hrShort) {
        this.hrShort = hrShort;
    }

    /**
     * There are no getters for the cs through th short texts. They are read only through
     * getDescriptionShort.
     */
    public void setCsShort(String csShort) {
        this.csShort = csShort;
    }

    public void setDeShort(String deShort) {
        this.deShort = deShort;
    }

    public void setZhShort(String zhShort) {
        this.zhShort = zhShort;
    }

    public void setTrShort(String trShort) {
        this.trShort = trShort;
    }

    public void setRoShort(String roShort) {
        this.roShort = roShort;
    }

    public void setPtShort(String ptShort) {
        this.ptShort = ptShort;
    }

    public void setHuShort(String huShort) {
        this.huShort = huShort;
    }

    public void setElShort(String elShort) {
        this.elShort = elShort;
    }

    public void setInShort(String inShort) {
        this.inShort = inShort;
    }

    public void setThShort(String thShort) {
        this.thShort = thShort;
    }

    /**
     * Get mask initial value.
     *
     * @return Mask initial value.
     */
    public short getMaskBegin() {
        // Returns NO_MASK (-1) unless setMask parsed a first bound.
        return maskBegin;
    }

    /**
     * Get mask final value;
     *
     * @return Mask final value.
     */
    public short getMaskEnd() {
        // Returns NO_MASK (-1) unless setMask parsed a second bound. It can still be -1 when
        // maskBegin is set, as with "3,x".
        return maskEnd;
    }

    /**
     * Get measure description for a given language.
     *
     * @param lang Language to get description for.
     * @return Measure description.
     */
    public String getDescription(String lang) {
        // lang must not be null, or equalsIgnoreCase throws NullPointerException. Matching ignores
        // case but compares the whole code, so "it-IT" does not match "it". The returned text can
        // be null if that language was never set.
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
        // Unknown codes, such as "id" or "de-AT", fall back to the long English text. This is null
        // if setEn was never called.
        return en;
    }

    /**
     * Get short measure description for a given language.
     *
     * @param lang Language to get short description for.
     * @return Short measure description.
     */
    public String getDescriptionShort(String lang) {
        // Same matching rules as getDescription, but it reads the short texts. A language with a
        // long text but no short text returns null here.
        if (lang.equalsIgnoreCase("it"))
            return itShort;
        else if (lang.equalsIgnoreCase("en"))
            return enShort;
        else if (lang.equalsIgnoreCase("fr"))
            return frShort;
        else if (lang.equalsIgnoreCase("es"))
            return esShort;
        else if (lang.equalsIgnoreCase("pl"))
            return plShort;
        else if (lang.equalsIgnoreCase("ru"))
            return ruShort;
        else if (lang.equalsIgnoreCase("hr"))
            return hrShort;
        else if (lang.equalsIgnoreCase("cs"))
            return csShort;
        else if (lang.equalsIgnoreCase("de"))
            return deShort;
        else if (lang.equalsIgnoreCase("zh"))
            return zhShort;
        else if (lang.equalsIgnoreCase("tr"))
            return trShort;
        else if (lang.equalsIgnoreCase("ro"))
            return roShort;
        else if (lang.equalsIgnoreCase("pt"))
            return ptShort;
        else if (lang.equalsIgnoreCase("hu"))
            return huShort;
        else if (lang.equalsIgnoreCase("el"))
            return elShort;
        else if (lang.equalsIgnoreCase("in"))
            return inShort;
        else if (lang.equalsIgnoreCase("th"))
            return thShort;
        // Unknown codes fall back to enShort, not to the long English text. The result is null if
        // setEnShort was never called.
        return enShort;
    }

}
