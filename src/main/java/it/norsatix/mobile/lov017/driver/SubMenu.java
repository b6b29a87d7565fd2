/*
 * Mutable record of a family id, a model id and code, a code and subcode pair, and labels in
 * seventeen languages. getDescription picks a label by language code ignoring case, defaulting to
 * English for unknown codes, and getCodiceCompleto joins code and subcode with a dot. The other
 * members only store and return fields; ten language fields have setters but no getters and are
 * read only through getDescription.
 */
package it.norsatix.mobile.lov017.driver;

public class SubMenu {

    private int     IdFamiglia;
    private String  CodiceModello;
    private int     IdModello;
    /**
     * First part of the key built by getCodiceCompleto.
     */
    private String  Codice;
    /**
     * Second part, placed after the dot by getCodiceCompleto.
     */
    private String  SottoCodice;
    private String it;
    private String en;
    private String fr;
    private String pl;
    private String es;
    private String ru;
    private String hr; //Croato
    private String cs; // Ceco
    private String de; // tedesco
    private String zh; // Cinese
    private String tr; // Turco
    private String ro; // Rumeno
    private String pt; // Portoghese
    private String hu; // Ungherese
    private String el; // Greco
    private String in; // Indonesiano
    private String th; // Tailandese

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

    public String getCodice() {
        return Codice;
    }

    public void setCodice(String codice) {
        Codice = codice;
    }

    public String getSottoCodice() {
        return SottoCodice;
    }

    public void setSottoCodice(String sottoCodice) {
        SottoCodice = sottoCodice;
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
     * Fields set from here through setTh have no getter and reach callers only via getDescription.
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
     * Returns the label for a language matched ignoring case, so "Fr" gives fr. Unknown codes give
     * en, a matched but unset label gives null, and a null language throws NullPointerException.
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
    	// The final else is reached only when no code matched, since every earlier branch returns.
    	if (language.equalsIgnoreCase("th"))return th;
    	
    	else return en; // Se la lingua non è inserita Inglese di default
    	}
    
    /**
     * Joins Codice and SottoCodice with a dot, so "3" and "2" give "3.2". Java string
     * concatenation turns a null part into the text null, so an unset SottoCodice yields "3.null";
     * no null check is made.
     */
    public String getCodiceCompleto(){
    	return Codice + "." + SottoCodice;
    }
        
}
