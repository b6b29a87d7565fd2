/*
 * Mutable data holder for one record: ids and codes, format and scaling fields, a numeric value
 * bounded by ValoreMin and ValoreMax, a separate string value, a change flag, an access bit set
 * and labels in seventeen languages. Almost every member just stores or returns a field. The logic
 * lies in setValue, which clamps to the bounds; getDescription, which picks a label by language
 * code; and the three psw flag tests. Because setValue reads the bounds at the moment it is
 * called, set ValoreMin and ValoreMax before the value; later changes to the bounds do not
 * re-clamp a value already stored.
 */
package it.norsatix.mobile.lov017.driver;

public class Parameter {
	private int     IdModelloParametro;
    private int     IdParametro;
    private int 	IdFamiglia;
    private String 	CodiceModello;
    private int 	IdModello;
    private int     IdIndirizzoParametro;
    private int     IdMenuParametro;
    private int     IdMenuParametroCkb;
    private String  UM;
    private String  Tipo;
    private String  CodiceParametro;
    private String  IndirizzoModbus;
    private short   Lunghezza;
    private String  Formato;
    private int     IdParametroEnumeratore;
    private int     Scala;
    /**
     * Lower bound used by setValue; like ValoreMax it is 0 until set, so any setValue made before
     * the bounds are loaded stores 0.
     */
    private long    ValoreMin;
    /**
     * Upper bound, applied by setValue before the lower bound is checked.
     */
    private long    ValoreMax;
    private String  ValoreDefault;
    private String 	LivelloAccesso;
    private short 	FunzioneScrittura;
    private String  Mask;
    /**
     * Kept apart from value: neither setStrValue nor setValue updates the other field.
     */
    private String  strValue;
    private long  	value;
    /**
     * Only setChanged alters this flag; setValue and the other setters leave it as it is.
     */
    private boolean isChanged = false;
    /**
     * Bit set read by isReadOnly, isUserPwdprotected and isAdvPwdprotected; the raw int is stored
     * unchanged.
     */
    private int psw;
    
    private String cs; // Ceco
    private String de; // tedesco
    private String el; // Greco
    private String en; //Inglese
    private String es; // Spagnolo
    private String fr; // Francese
    private String hr; // Croato
    private String hu; // Ungherese
    private String in; // Indonesiano
    private String it; //Italiano
    private String pl; // Polacco
    private String pt; // Portoghese
    private String ro; // Rumeno
    private String ru; // Russo
    private String th; // Tailandese
    private String tr; // Turco
    private String zh; // Cinese
    
    
    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean isChanged) {
        this.isChanged = isChanged;
    }
	

    public int getIdModelloParametro() {
        return IdModelloParametro;
    }
    
    public void setIdModelloParametro(int idModelloParametro) {
        this.IdModelloParametro = idModelloParametro;
    }   

    public int getIdParametro() {
        return IdParametro;
    }

    public void setIdParametro(int idParametro) {
        this.IdParametro = idParametro;
    }      
    
    public int getIdFamiglia() {
        return IdFamiglia;
    }
    
    public void setIdFamiglia(int idFamiglia) {
    	IdFamiglia = idFamiglia;
    }
 
    public String getCodiceModello() {
        return CodiceModello;
    }
    
    public void setCodiceModello(String codiceModello) {
        CodiceModello = codiceModello;
    }
    
    public int getIdModello() {
        return IdModello;
    }
    
    public void setIdModello(int idModello) {
        IdModello = idModello;
    } 
    
    public int getIdIndirizzoParametro() {
        return IdIndirizzoParametro;
    }  

    public void setIdIndirizzoParametro(int idIndirizzoParametro) {
        this.IdIndirizzoParametro = idIndirizzoParametro;
    }  
    
    public int getIdMenuParametro() {
        return IdMenuParametro;
    }
  
    public void setIdMenuParametro(int idMenuParametro) {
        this.IdMenuParametro = idMenuParametro;
    }
    
    public int getIdMenuParametroCkb() {
        return IdMenuParametroCkb;
    }
  
    public void setIdMenuParametroCkb(int idMenuParametroCkb) {
        this.IdMenuParametroCkb = idMenuParametroCkb;
    }
	
	public String getUM() {
        return UM;
    }
  
    public void setUM(String um) {
        this.UM = um;
    }
    
    public String getTipo() {
        return Tipo;
    }
    
    public void setTipo(String tipo) {
        Tipo = tipo;
    }
	
	public String getCodiceParametro() {
        return CodiceParametro;
    }
    
    public void setCodiceParametro(String codiceParametro) {
        CodiceParametro = codiceParametro;
    }	
    
    public String getIndirizzoModbus() {
        return IndirizzoModbus;
    }
    
    public void setIndirizzoModbus(String indirizzoModbus) {
        IndirizzoModbus = indirizzoModbus;
    }	
    
    public short getLunghezza() {
        return Lunghezza;
    }
    
    public void setLunghezza(short lunghezza) {
        Lunghezza = lunghezza;
    }	
    
    public String getFormato() {
        return Formato;
    }
    
    public void setFormato(String formato) {
        Formato = formato;
    }
    
    public int getIdParametroEnumeratore() {
        return IdParametroEnumeratore;
    }
    
    public void setIdParametroEnumeratore(int idParametroEnumeratore) {
        IdParametroEnumeratore = idParametroEnumeratore;
    }	
    
    public int getScala() {
        return Scala;
    }
    
    public void setScala(int scala) {
        Scala = scala;
    }
    
    public long getValoreMin() {
        return ValoreMin;
    }
    
    public void setValoreMin(long valoreMin) {
        ValoreMin = valoreMin;
    }    
    
    public long getValoreMax() {
        return ValoreMax;
    }
    
    public void setValoreMax(long valoreMax) {
        ValoreMax = valoreMax;
    }	    	    
	
	public String getValoreDefault() {
        return ValoreDefault;
    }
    
    public void setValoreDefault(String valoreDefault) {
        ValoreDefault = valoreDefault;
    }

	public String getLivelloAccesso() {
        return LivelloAccesso;
    }
    
    public void setLivelloAccesso(String livelloAccesso) {
        LivelloAccesso = livelloAccesso;
    }	
	
	public short getFunzioneScrittura() {
        return FunzioneScrittura;
    }
    
    public void setFunzioneScrittura(short funzioneScrittura) {
        FunzioneScrittura = funzioneScrittura;
    }
    
    public String getMask() {
        return Mask;
    }
    
    public void setMask(String mask) {
        Mask = mask;
    }

    public String getStrValue() {
        return strValue;
    }

    public void setStrValue(String strValue) {
        this.strValue = strValue;
    }
    

    /**
     * Returns the last value stored by setValue, already clamped, or 0 if setValue was never
     * called.
     */
    public long getValue() {
        return value;
    }
    
    /**
     * Clamps newValue into the range ValoreMin to ValoreMax before storing it; with bounds 0 and
     * 100, setValue(150) stores 100 and setValue(-5) stores 0.
     */
    public void setValue(long newValue) {
        
        if(newValue > ValoreMax)
            newValue = ValoreMax;
        // The minimum is checked after the maximum, so if ValoreMin exceeds ValoreMax the minimum
        // wins: with bounds 10 and 5, setValue(7) first becomes 5 and then 10.
        if(newValue < ValoreMin)
            newValue = ValoreMin;
        value = newValue;
    }
    
    public String getIt() {
	        return it;
    }
    
    public void setIt(String it){
    	this.it = it;
    }
    
    public String getEn(){
    	return en;
    }
    
    public void setEn(String en){
    	this.en = en;
    }
    
    public String getFr(){
    	return fr;
    }
    
    public void setFr(String fr){
    	this.fr = fr;
    }
    
    public String getPl(){
    	return pl;
    }
    
    public void setPl(String pl){
    	this.pl = pl;
    }
    
    public String getEs(){
    	return es;
    }
    
    public void setEs(String es){
    	this.es = es;
    }
    
    public String getRu(){
    	return ru;
    }
    
    public void setRu(String ru){
    	this.ru = ru;
    }
    
    public String getHr(){
    	return hr;
    }
    
    public void setHr(String hr){
    	this.hr = hr;
    }
    
    /**
     * This and the following language setters have no matching getter here; their fields are read
     * only through getDescription.
     */
    public void setCs(String cs){
    	this.cs = cs;
    }
    
    public void setDe(String de){
    	this.de = de;
    }
    
    public void setZh(String zh){
    	this.zh = zh;
    }
    
    public void setTr(String tr){
    	this.tr = tr;
    }
    
    public void setRo(String ro){
    	this.ro = ro;
    }
    
    public void setPt(String pt){
    	this.pt = pt;
    }
  
    public void setHu(String hu){
    	this.hu = hu;
    }
    public void setEl(String el){
    	this.el = el;
    }
    
    public void setIn(String in){
    	this.in = in;
    }
    
    public void setTh(String th){
    	this.th = th;
    }
    
    /**
     * Compares language with each of the seventeen codes ignoring case, so "DE" returns de, and a
     * code with no match returns en. A matched language whose label was never set returns null
     * rather than falling back to en, and a null language throws NullPointerException because
     * equalsIgnoreCase is called on it.
     */
    public String getDescription(String language){
    	if (language.equalsIgnoreCase("it"))return it;
    	if (language.equalsIgnoreCase("en"))return en;
    	if (language.equalsIgnoreCase("fr"))return fr;
    	if (language.equalsIgnoreCase("es"))return es;
    	if (language.equalsIgnoreCase("pl"))return pl;
    	if (language.equalsIgnoreCase("ru"))return ru;
    	if (language.equalsIgnoreCase("hr"))return hr;
    	if (language.equalsIgnoreCase("cs"))return cs;
    	if (language.equalsIgnoreCase("de"))return de;
    	if (language.equalsIgnoreCase("zh"))return zh;
    	if (language.equalsIgnoreCase("tr"))return tr;
    	if (language.equalsIgnoreCase("ro"))return ro;
    	if (language.equalsIgnoreCase("pt"))return pt;
    	if (language.equalsIgnoreCase("hu"))return hu;
    	if (language.equalsIgnoreCase("el"))return el;
    	if (language.equalsIgnoreCase("in"))return in;
    	// The else belongs only to this last test, but since every earlier match returns, reaching
    	// it still means no code matched.
    	if (language.equalsIgnoreCase("th"))return th;
    	
    	else return en; // Se la lingua non è inserita Inglese di default
    	}
    
    public int getPsw() {
        return psw;
    }
    
    public void setPsw(int psw) {
        this.psw = psw;
    }
    
    /**
     * Tests the 0x0008 bit of psw; with psw 0x000C this and isReadOnly are true while
     * isAdvPwdprotected is false.
     */
    public boolean isUserPwdprotected() {
        return (psw & 0x0008) != 0 ;
    }
    
    /**
     * Tests the 0x0010 bit; the flags are independent, so psw 0x0018 makes both this and
     * isUserPwdprotected true.
     */
    public boolean isAdvPwdprotected() {
        return (psw & 0x0010 ) != 0 ;
    }
    
    /**
     * Tests the 0x0004 bit of psw alone, whatever the other bits hold.
     */
    public boolean isReadOnly() {
        return ( psw & 0x0004 ) != 0;
    }
    
}
