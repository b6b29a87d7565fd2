package it.norsatix.mobile.lov017.driver;

import java.nio.charset.Charset;

/**
 * Driver model: one row of the models file, chosen by housing code, firmware revision and,
 * when given, family and customer code.
 */
public class Model {

    /** modello id */
    private int IdModello;

    /** codice modello */
    private String CodiceModello;

    /** first firmware revision */
    private int RevisioneDa;

    /** last firmware revision */
    private int RevisioneA;

    /** famiglia id */
    private int IdFamiglia;

    /** event pointer modbus address */
    private String PuntatoreEventi;

    /** event counter modbus address */
    private String ContatoriEventi;

    /** reboot command modbus address */
    private String ComandoReboot;

    /** reboot command value */
    private String ValoreReboot;

    /** event download */
    private short DownloadEventi;

    /** parameter modbus address */
    private String IndirizzoModbusParametro;

    /** housing code */
    private String Codice;

    /** modbus read function */
    private byte FunzioneLettura;

    /** maximum events */
    private String EventiMax;

    /** event length in registers */
    private String EventiLength;

    /** event reset command id */
    private int IdComandoResetEventi;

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

    /** IR port */
    private byte IRPort;

    /** password enable parameter code */
    private String PswEn;

    /** user password parameter code */
    private String PswUser;

    /** advanced password parameter code */
    private String PswAdv;

    // The next four stay -1 unless the driver row gives all four of them: readers test them
    // with >= 0.
    /** customer code position in the slave id payload */
    private int CcPosPayload = -1;

    /** family code position in the slave id payload */
    private int FcPosPayload = -1;

    /** customer code */
    private int CustomerCode = -1;

    /** family code */
    private int FamilyCode = -1;

    /** font position in the slave id payload */
    private int FPosPayload;

    /** supported fonts */
    private String SupportedFont;

    /** actual device font */
    private int ActualFont;

    /** device string encoding */
    private Charset Device_encoding;

    /** string parameters editable flag */
    private boolean StringParametersEditable;

    /**
     * Get modello id.
     *
     * @return Modello id.
     */
    public int getIdModello() {
        return IdModello;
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
     * Get codice modello.
     *
     * @return Codice modello.
     */
    public String getCodiceModello() {
        return CodiceModello;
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
     * Get first firmware revision.
     *
     * @return First firmware revision.
     */
    public int getRevisioneDa() {
        return RevisioneDa;
    }

    /**
     * Set first firmware revision.
     *
     * @param revisioneDa First firmware revision.
     */
    public void setRevisioneDa(int revisioneDa) {
        RevisioneDa = revisioneDa;
    }

    /**
     * Get last firmware revision.
     *
     * @return Last firmware revision.
     */
    public int getRevisioneA() {
        return RevisioneA;
    }

    /**
     * Set last firmware revision.
     *
     * @param revisioneA Last firmware revision.
     */
    public void setRevisioneA(int revisioneA) {
        RevisioneA = revisioneA;
    }

    /**
     * Get famiglia id.
     *
     * @return Famiglia id.
     */
    public int getIdFamiglia() {
        return IdFamiglia;
    }

    /**
     * Set famiglia id.
     *
     * @param idFamiglia Famiglia id.
     */
    public void setIdFamiglia(int idFamiglia) {
        IdFamiglia = idFamiglia;
    }

    /**
     * Get event pointer modbus address.
     *
     * @return Event pointer modbus address.
     */
    public String getPuntatoreEventi() {
        return PuntatoreEventi;
    }

    /**
     * Set event pointer modbus address.
     *
     * @param puntatoreEventi Event pointer modbus address.
     */
    public void setPuntatoreEventi(String puntatoreEventi) {
        PuntatoreEventi = puntatoreEventi;
    }

    /**
     * Get event counter modbus address.
     *
     * @return Event counter modbus address.
     */
    public String getContatoriEventi() {
        return ContatoriEventi;
    }

    /**
     * Set event counter modbus address.
     *
     * @param contatoriEventi Event counter modbus address.
     */
    public void setContatoriEventi(String contatoriEventi) {
        ContatoriEventi = contatoriEventi;
    }

    /**
     * Get reboot command modbus address.
     *
     * @return Reboot command modbus address.
     */
    public String getComandoReboot() {
        return ComandoReboot;
    }

    /**
     * Set reboot command modbus address.
     *
     * @param comandoReboot Reboot command modbus address.
     */
    public void setComandoReboot(String comandoReboot) {
        ComandoReboot = comandoReboot;
    }

    /**
     * Get reboot command value.
     *
     * @return Reboot command value.
     */
    public String getValoreReboot() {
        return ValoreReboot;
    }

    /**
     * Set reboot command value.
     *
     * @param valoreReboot Reboot command value.
     */
    public void setValoreReboot(String valoreReboot) {
        ValoreReboot = valoreReboot;
    }

    /**
     * Set event download.
     *
     * @param downloadEventi Event download.
     */
    public void setDownloadEventi(short downloadEventi) {
        DownloadEventi = downloadEventi;
    }

    /**
     * Get parameter modbus address.
     *
     * @return Parameter modbus address.
     */
    public String getIndirizzoModbusParametro() {
        return IndirizzoModbusParametro;
    }

    /**
     * Set parameter modbus address.
     *
     * @param indirizzoModbusParametro Parameter modbus address.
     */
    public void setIndirizzoModbusParametro(String indirizzoModbusParametro) {
        IndirizzoModbusParametro = indirizzoModbusParametro;
    }

    /**
     * Get housing code.
     *
     * @return Housing code.
     */
    public String getCodice() {
        return Codice;
    }

    /**
     * Set housing code.
     *
     * @param codice Housing code.
     */
    public void setCodice(String codice) {
        Codice = codice;
    }

    /**
     * Set modbus read function.
     *
     * @param funzioneLettura Modbus read function.
     */
    public void setFunzioneLettura(byte funzioneLettura) {
        FunzioneLettura = funzioneLettura;
    }

    /**
     * Set maximum events.
     *
     * @param eventiMax Maximum events.
     */
    public void setEventiMax(String eventiMax) {
        EventiMax = eventiMax;
    }

    /**
     * Get event length in registers.
     *
     * @return Event length in registers.
     */
    public String getEventiLength() {
        return EventiLength;
    }

    /**
     * Set event length in registers.
     *
     * @param eventiLength Event length in registers.
     */
    public void setEventiLength(String eventiLength) {
        EventiLength = eventiLength;
    }

    /**
     * Get event reset command id.
     *
     * @return Event reset command id.
     */
    public int getIdComandoResetEventi() {
        return IdComandoResetEventi;
    }

    /**
     * Set event reset command id.
     *
     * @param idComandoResetEventi Event reset command id.
     */
    public void setIdComandoResetEventi(int idComandoResetEventi) {
        IdComandoResetEventi = idComandoResetEventi;
    }

    /**
     * Set italian language model description.
     *
     * @param it Model description.
     */
    public void setIt(String it) {
        this.it = it;
    }

    /**
     * Set english language model description.
     *
     * @param en Model description.
     */
    public void setEn(String en) {
        this.en = en;
    }

    /**
     * Set french language model description.
     *
     * @param fr Model description.
     */
    public void setFr(String fr) {
        this.fr = fr;
    }

    /**
     * Set polish language model description.
     *
     * @param pl Model description.
     */
    public void setPl(String pl) {
        this.pl = pl;
    }

    /**
     * Set spanish language model description.
     *
     * @param es Model description.
     */
    public void setEs(String es) {
        this.es = es;
    }

    /**
     * Set russian language model description.
     *
     * @param ru Model description.
     */
    public void setRu(String ru) {
        this.ru = ru;
    }

    /**
     * Set croatian language model description.
     *
     * @param hr Model description.
     */
    public void setHr(String hr) {
        this.hr = hr;
    }

    /**
     * Set czech language model description.
     *
     * @param cs Model description.
     */
    public void setCs(String cs) {
        this.cs = cs;
    }

    /**
     * Set german language model description.
     *
     * @param de Model description.
     */
    public void setDe(String de) {
        this.de = de;
    }

    /**
     * Set chinese language model description.
     *
     * @param zh Model description.
     */
    public void setZh(String zh) {
        this.zh = zh;
    }

    /**
     * Set turkish language model description.
     *
     * @param tr Model description.
     */
    public void setTr(String tr) {
        this.tr = tr;
    }

    /**
     * Set romanian language model description.
     *
     * @param ro Model description.
     */
    public void setRo(String ro) {
        this.ro = ro;
    }

    /**
     * Set portuguese language model description.
     *
     * @param pt Model description.
     */
    public void setPt(String pt) {
        this.pt = pt;
    }

    /**
     * Set hungarian language model description.
     *
     * @param hu Model description.
     */
    public void setHu(String hu) {
        this.hu = hu;
    }

    /**
     * Set greek language model description.
     *
     * @param el Model description.
     */
    public void setEl(String el) {
        this.el = el;
    }

    /**
     * Set indonesian language model description.
     *
     * @param in Model description.
     */
    public void setIn(String in) {
        this.in = in;
    }

    /**
     * Set thai language model description.
     *
     * @param th Model description.
     */
    public void setTh(String th) {
        this.th = th;
    }

    /**
     * Set IR port.
     *
     * @param iRPort IR port.
     */
    public void setIRPort(byte iRPort) {
        IRPort = iRPort;
    }

    /**
     * Get password enable parameter code.
     *
     * @return Password enable parameter code.
     */
    public String getPswEn() {
        return PswEn;
    }

    /**
     * Set password enable parameter code.
     *
     * @param pswEn Password enable parameter code.
     */
    public void setPswEn(String pswEn) {
        PswEn = pswEn;
    }

    /**
     * Get user password parameter code.
     *
     * @return User password parameter code.
     */
    public String getPswUser() {
        return PswUser;
    }

    /**
     * Set user password parameter code.
     *
     * @param pswUser User password parameter code.
     */
    public void setPswUser(String pswUser) {
        PswUser = pswUser;
    }

    /**
     * Get advanced password parameter code.
     *
     * @return Advanced password parameter code.
     */
    public String getPswAdv() {
        return PswAdv;
    }

    /**
     * Set advanced password parameter code.
     *
     * @param pswAdv Advanced password parameter code.
     */
    public void setPswAdv(String pswAdv) {
        PswAdv = pswAdv;
    }

    /**
     * Get customer code position in the slave id payload.
     *
     * @return Customer code position in the slave id payload.
     */
    public int getCcPosPayload() {
        return CcPosPayload;
    }

    /**
     * Set customer code position in the slave id payload.
     *
     * @param ccPosPayload Customer code position in the slave id payload.
     */
    public void setCcPosPayload(int ccPosPayload) {
        CcPosPayload = ccPosPayload;
    }

    /**
     * Get family code position in the slave id payload.
     *
     * @return Family code position in the slave id payload.
     */
    public int getFcPosPayload() {
        return FcPosPayload;
    }

    /**
     * Set family code position in the slave id payload.
     *
     * @param fcPosPayload Family code position in the slave id payload.
     */
    public void setFcPosPayload(int fcPosPayload) {
        FcPosPayload = fcPosPayload;
    }

    /**
     * Get customer code.
     *
     * @return Customer code.
     */
    public int getCustomerCode() {
        return CustomerCode;
    }

    /**
     * Set customer code.
     *
     * @param customerCode Customer code.
     */
    public void setCustomerCode(int customerCode) {
        CustomerCode = customerCode;
    }

    /**
     * Get family code.
     *
     * @return Family code.
     */
    public int getFamilyCode() {
        return FamilyCode;
    }

    /**
     * Set family code.
     *
     * @param familyCode Family code.
     */
    public void setFamilyCode(int familyCode) {
        FamilyCode = familyCode;
    }

    /**
     * Get font position in the slave id payload.
     *
     * @return Font position in the slave id payload.
     */
    public int getFPosPayload() {
        return FPosPayload;
    }

    /**
     * Set font position in the slave id payload.
     *
     * @param fPosPayload Font position in the slave id payload.
     */
    public void setFPosPayload(int fPosPayload) {
        FPosPayload = fPosPayload;
    }

    /**
     * Get supported fonts.
     *
     * @return Supported fonts.
     */
    public String getSupportedFont() {
        return SupportedFont;
    }

    /**
     * Set supported fonts.
     *
     * @param supportedFont Supported fonts.
     */
    public void setSupportedFont(String supportedFont) {
        SupportedFont = supportedFont;
    }

    /**
     * Get actual device font.
     *
     * @return Actual device font.
     */
    public int getActualFont() {
        return ActualFont;
    }

    /**
     * Set actual device font.
     *
     * @param actualFont Actual device font.
     */
    public void setActualFont(int actualFont) {
        ActualFont = actualFont;
    }

    /**
     * Get device string encoding.
     *
     * @return Device string encoding.
     */
    public Charset getDevice_encoding() {
        return Device_encoding;
    }

    /**
     * Set device string encoding.
     *
     * @param device_encoding Device string encoding.
     */
    public void setDevice_encoding(Charset device_encoding) {
        Device_encoding = device_encoding;
    }

    /**
     * Get string parameters editable flag.
     *
     * @return String parameters editable flag.
     */
    public boolean getStringParametersEditable() {
        return StringParametersEditable;
    }

    /**
     * Set string parameters editable flag.
     *
     * @param stringParametersEditable String parameters editable flag.
     */
    public void setStringParametersEditable(boolean stringParametersEditable) {
        StringParametersEditable = stringParametersEditable;
    }

    /**
     * Get model description for a given language.
     *
     * @param lang Language to get description for.
     * @return Model description.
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
