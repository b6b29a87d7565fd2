/*
 * Reads a set of tab-separated driver files from one folder into in-memory maps, then answers
 * lookups on them for one connected device. load first picks the Model row that matches the
 * device's housing code and firmware revision, plus its family and customer codes from the device
 * payload when the row defines them. Each later loader keeps only rows tied to that model by
 * family id, model code or model id, so the model must be found first. The maps are instance state
 * that the filter methods read afterwards; several of them return null rather than an empty map
 * when nothing matches. The string encoding and the string-editing flag are derived from the
 * model's font data while the model is being loaded.
 */
package it.norsatix.mobile.lov017.driver;

import android.content.Context;
import android.util.Log;

import it.norsatix.mobile.lov017.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * La classe effettua il caricamento in memoria di tutti i dati necessari per la gestione del driver in funzione del dispositivo 
 * connesso.
 */
public class Loader {
	/**
	 * File names resolved against driverFolder, one per loader below; each file is read line by
	 * line as tab-separated fields. Only the models file name is public.
	 */
	public static final String FILE_NAME_MODELS = "mod.txt";
	private static final String FILE_NAME_MENUS = "mnu.txt";
	private static final String FILE_NAME_SUBMENUS = "smnu.txt";
	private static final String FILE_NAME_PARAMETERENUMS = "paren.txt";
	private static final String FILE_NAME_MENU_PARAMETER_CKB = "mnuckb.txt";
	private static final String FILE_NAME_PARAMETERS = "par.txt";
	private static final String FILE_NAME_COMMANDS = "com.txt";
	private static final String FILE_NAME_MEASURES = "meas.txt";
	private static final String FILE_NAME_MEASUREENUMS = "measen.txt";
	private static final String FILE_NAME_MEASURES_MENU = "mmnu.txt";		
	
	/**
	 * Device model chosen by loadModel; every loader after it reads this field to decide which
	 * rows belong to the device, so it must be non-null before they run.
	 */
	private Model model = null;
	/**
	 * Parameters keyed by parameter code, holding only rows of the current model whose two-digit
	 * menu part is below 95; null when none were kept or loading failed.
	 */
	private LinkedHashMap<String, Parameter> parameters = null;
	/**
	 * Menus keyed by their code string, limited in the same way to numeric codes below 95.
	 */
	private LinkedHashMap<String, Menu> menus = null;
	/**
	 * Submenus keyed by the "code.subcode" string built in loadSubMenus.
	 */
	private LinkedHashMap<String, SubMenu> subMenus = null;
	/**
	 * Enumeration entries grouped by enumerator id, each list in file order; unlike most maps here
	 * it stays empty instead of becoming null when the file has no rows.
	 */
	private LinkedHashMap<Integer, List<ParameterEnum>> parameterEnumerations = null;
	/**
	 * Commands of the current model keyed by command id.
	 */
	private LinkedHashMap<Integer, Command> commands = null;
	/**
	 * Measures of the current model keyed by measure id; loadMenuMeasures and filterMeasures read
	 * this map.
	 */
	private LinkedHashMap<Integer, Measure> measures = null;
	private LinkedHashMap<Integer, List<MeasureEnum>> measureEnumerations = null;
	/**
	 * Measure menus that own at least one loaded measure, keyed by menu id.
	 */
	private LinkedHashMap<Integer, MenuMeasure> menuMeasures = null;	
	/**
	 * Checkbox bit labels keyed by id and bit joined with "_", e.g. id 12 and bit 3 give "12_3";
	 * these rows are not filtered by model.
	 */
	private LinkedHashMap<String, MenuParameterCkb> menuParameterCkb = null;

	/**
	 * Folder holding the driver files; when null, every loader returns at once, model stays null
	 * and load ends with the models error.
	 */
	private final String driverFolder;

	/**
	 * Used only to read the localized error strings for the exceptions the loaders throw.
	 */
	private final Context context;	
	
	/**
	 * Language code passed to getDescription when enum maps are built, and matched by substring in
	 * getDeviceStringEncoding and stringEditingAllowed.
	 */
	private final String culture;

	/**
	 * Inizializza tutti i dati necessari prima di poter eseguire i vari metodi
	 * @param driverFolder cartella in cui è installato il driver, se null non viene caricato nessun dato
	 * @param context context per l'accesso alle risorse stringa
	 * @param culture della lingua corrente
	 */
	public Loader(String driverFolder, Context context, String culture){
		// No file is touched here; nothing can be looked up until load has run.
		this.driverFolder = driverFolder;
		this.context = context;
		this.culture = culture;
	}


	/**
	 * Restituisce il modello individuato dal metodo loadModel()
	 * @return Model del dispositivo rilevato, se il metodo loadModel() non ha funzionato restituisce nullo
	 */
	public Model getModel(){
		// Stays null until loadModel finds a row; a failure inside loadModel also leaves it null,
		// because its catch clears it.
		return model;
	}

	/**
	 * Restituisce la mappa dei parametri con il codice come chiave
	 * @return risultato
	 */
	public LinkedHashMap<String, Parameter> getParameters(){
		// Returns the live map, not a copy, so a change made by a caller is also seen by
		// filterParameters and filterParameter.
		return parameters;
	}

	/**
	 * Restiuisce la mappa dei comandi con l'id del comando come chiave
	 * @return elenco dei comandi, null se non disponibile
	 */
	public LinkedHashMap<Integer, Command> getCommands(){
		// Live map of the current model's commands; null when none matched or the command load
		// failed.
		return commands;		
	}

	/**
	 * Restiuisce la mappa dei menu misure con l'id del menu come chiave
	 * @return elenco dei menu misure, null se non disponibile
	 */
	public LinkedHashMap<Integer, MenuMeasure> getMenuMeasures(){
		// Live map filled by loadMenuMeasures; null when no menu had a matching measure.
		return menuMeasures;		
	}

	/**
	 * Metodo di caricamento di tutti i dati
	 * @param housingCode codice involucro da utilizzare per la determinazione del Model
	 * @param firmwareRevision revisione firmware da utilizzare per la determinazione del Model
	 * @param payloadDeviceInfo byte[] con le info del device (CC, FC e font)
	 * @throws Exception se non è stato individuato il Model o se il caricamento di uno dei files non riesce
	 */
	public void load(String housingCode, int firmwareRevision, byte[] payloadDeviceInfo) throws Exception{
		// The catch only rethrows, so the exception leaving load is the one thrown by a loader,
		// already wrapped with a localized message and its original cause.
		try{
			// Clearing model first ensures a model from an earlier load cannot survive when
			// loadModel returns without finding a row, e.g. when driverFolder is null.
			model = null;
			loadModel(housingCode, firmwareRevision, payloadDeviceInfo);
			// A null model means no row matched or there was no folder; the later loaders
			// dereference model, so stopping here keeps each of them from failing with a
			// NullPointerException.
			if(model==null){
				throw new Exception(context.getString(R.string.error_loadingmodels));
			}

			// Order matters: all of these loaders depend on model. If one throws, the ones after
			// it do not run, and their maps keep whatever an earlier load left in them.
			loadMenus();
			loadSubMenus();			
			loadParameters();
			loadParametersEnumeration();
			loadMenuParameterCkb();
			loadCommands();
			loadMeasures();
			loadMeasuresEnumeration();
			// Must run after loadMeasures, because it calls filterMeasures to drop menus that have
			// no measures.
			loadMenuMeasures();

		}catch(Exception ex){
			throw ex;
		}
	}

	/**
	 * Carica i dati relativi al dispositivo dal file dei modelli presente nella cartella del driver
	 * @param housingCode codice involucro
	 * @param firmwareRevision revisione del firmware, deve rientrare nell'intervallo di revisioni del modello
	 * @param payloadDeviceInfo byte[] con le info del device relative a CC e FC
	 * @throws Exception
	 *
	 * Se nel modello sono impostati Family Code e Customer Code, questi devono coincidere con quelli del payload
	 * (possono esistere due involucri con fw uguale ma appartenenti a versioni diverse), altrimenti la riga viene saltata.
	 */
	private void loadModel(String housingCode, int firmwareRevision, byte[] payloadDeviceInfo) throws Exception{		
		BufferedReader sr = null;
		String[] values = null;
		String line = null;
		try{
			// With no folder, nothing is read and model stays null; load turns that into an
			// exception.
			if(driverFolder==null){
				return;	
			}
			model = null;		
			
			//Device
			
			sr = new BufferedReader(new FileReader(new File(driverFolder, FILE_NAME_MODELS)));			
			// Rows are scanned in file order. A later matching row replaces the model built from
			// an earlier one, so the last match wins, unless a matching row with complete customer
			// and family data comes first and ends the scan.
			while((line = sr.readLine())!=null){
				// A limit of -1 keeps trailing empty fields, so a row ending in tabs still yields
				// every column, with blank columns as "" instead of missing.
				values = line.split("\t", -1);
				// Columns 2, 3 and 37 to 40 are read before the match test, so every row, matching
				// or not, needs at least 41 columns and integer revisions; otherwise the row
				// throws and the whole load fails.
				String modLedHousing = values[11];
				int modLedRevisioneDa = Integer.parseInt(values[2]);
				int modLedRevisioneA = Integer.parseInt(values[3]);
				// Blank payload-position and code columns become -1, which the test below treats
				// as not set.
				int modCcPos = values[37].isEmpty() ? -1 : Integer.parseInt(values[37]);
				int modFcPos = values[38].isEmpty() ? -1 : Integer.parseInt(values[38]);
				int modCc =  values[39].isEmpty() ? -1 : Integer.parseInt(values[39]);
				int modFc = values[40].isEmpty() ? -1 : Integer.parseInt(values[40]);
				// Housing codes compare without regard to case and the firmware range is
				// inclusive, e.g. a row with 10 and 20 accepts revisions 10 through 20.
				if(modLedHousing.equalsIgnoreCase(housingCode) && modLedRevisioneDa<=firmwareRevision && 
						modLedRevisioneA>=firmwareRevision){
					//nuovo check sul familycode e customer code
					if ((modCcPos >= 0 || modFcPos >= 0 || modCc >= 0 || modFc >= 0) &&
							(payloadDeviceInfo.length <= modFcPos + 1 ||
							payloadDeviceInfo.length <= modCcPos + 1 ||
							payloadDeviceInfo[modFcPos + 1] != modFc ||
							payloadDeviceInfo[modCcPos + 1] != modCc))
						continue;
					// Reaching this point means that none of the four customer/family columns is
					// set, or that the payload is long enough and its bytes at position+1 equal
					// the row's family and customer codes. For example, with family position 4 and
					// customer position 5, payload[5] is compared with the family code and
					// payload[6] with the customer code, and a payload shorter than 7 bytes skips
					// the row.
					model = new Model();
					// Column 0 must hold an integer; the other columns are copied only when
					// non-empty, so blank ones leave the Model's own defaults in place.
					model.setIdModello(Integer.parseInt(values[0]));
					if(!values[1].equals("")){
						model.setCodiceModello(values[1]);
					}
					if(!values[2].equals("")){
						model.setRevisioneDa(Integer.parseInt(values[2]));
					}
					if(!values[3].equals("")){
						model.setRevisioneA(Integer.parseInt(values[3]));
					}
					if(!values[4].equals("")){
						model.setIdFamiglia(Integer.parseInt(values[4]));
					}
					if(!values[5].equals("")){
						model.setPuntatoreEventi(values[5]);
					}
					if(!values[6].equals("")){
						model.setContatoriEventi(values[6]);
					}
					if(!values[7].equals("")){
						model.setComandoReboot(values[7]);
					}
					if(!values[8].equals("")){
						model.setValoreReboot(values[8]);
					}
					if(!values[9].equals("")){
						model.setDownloadEventi(Short.parseShort(values[9]));
					}
					if(!values[10].equals("")){
						model.setIndirizzoModbusParametro(values[10]);
					}
					if(!values[11].equals("")){
						model.setCodice(values[11]);
					}
					if(!values[12].equals("")){
						model.setFunzioneLettura(Byte.parseByte(values[12]));
					}
					if(!values[13].equals("")){
						model.setEventiMax(values[13]);
					}
					if(!values[14].equals("")){
						model.setEventiLength(values[14]);
					}
					if(!values[15].equals("")){
						model.setIdComandoResetEventi(Integer.parseInt(values[15]));
					}
					if(!values[16].equals("")){
						model.setIt(values[16]);
					}
					if(!values[17].equals("")){
						model.setEn(values[17]);
					}
					if(!values[18].equals("")){
						model.setFr(values[18]);
					}
					if(!values[19].equals("")){
						model.setPl(values[19]);
					}
					if(!values[20].equals("")){
						model.setEs(values[20]);
					}
					if(!values[21].equals("")){
						model.setRu(values[21]);
					}
					if(!values[22].equals("")){
						model.setHr(values[22]);
					}
					if(!values[23].equals("")){
						model.setCs(values[23]);
					}
					if(!values[24].equals("")){
						model.setDe(values[24]);
					}
					if(!values[25].equals("")){
						model.setZh(values[25]);
					}
					if(!values[26].equals("")){
						model.setTr(values[26]);
					}
					if(!values[27].equals("")){
						model.setRo(values[27]);
					}
					if(!values[28].equals("")){
						model.setPt(values[28]);
					}
					if(!values[29].equals("")){
						model.setHu(values[29]);
					}
					if(!values[30].equals("")){
						model.setEl(values[30]);
					}
					if(!values[31].equals("")){
						model.setIn(values[31]);
					}
					if(!values[32].equals("")){
						model.setTh(values[32]);
					}
					if(!values[33].equals("")){
						model.setIRPort(Byte.parseByte(values[33]));
					}

					  //password e codici famiglia/cliente
					if ((modCcPos >= 0 && modFcPos >= 0 && modCc >= 0 && modFc >= 0)){
						if(!values[34].equals("")){
							model.setPswEn(values[34]);
						}
						if(!values[35].equals("")){
							model.setPswUser(values[35]);
						}
						if(!values[36].equals("")){
							model.setPswAdv(values[36]);
						}
						if(!values[37].equals("")){
							model.setCcPosPayload(Integer.parseInt(values[37]));
						}
						if(!values[38].equals("")){
							model.setFcPosPayload(Integer.parseInt(values[38]));
						}
						if(!values[39].equals("")){
							model.setCustomerCode(Integer.parseInt(values[39]));
						}
						if(!values[40].equals("")){
							model.setFamilyCode(Integer.parseInt(values[40]));
						}
					}
					  //posizione del font nel payload e font supportati
					if(values.length >= 43){
						if(!values[41].equals("")){
							model.setFPosPayload(Integer.parseInt(values[41]));
						}
						if(!values[42].equals("")){
							model.setSupportedFont(values[42]);
						}
					}else{
						model.setFPosPayload(0);
						model.setSupportedFont("1,2,3");
					}

					// A font position of 0 means the device does not report its font; otherwise
					// the font is the payload byte at position+1, e.g. position 7 reads
					// payload[8].
					if(model.getFPosPayload() == 0){
						model.setActualFont(0);
					}else{
						model.setActualFont(payloadDeviceInfo[model.getFPosPayload() + 1]);
					}
					// Both derived values read actualFont, fPosPayload and the supported-font
					// list, so they must come after the font steps above.
					model.setDevice_encoding(getDeviceStringEncoding());
					model.setStringParametersEditable(stringEditingAllowed());
					// Only a row with complete customer and family data ends the search; any other
					// match lets the loop go on to later rows.
					if ((modCcPos >= 0 && modFcPos >= 0 && modCc >= 0 && modFc >= 0)){
						Log.d("com.examplevendor","[Loader][loadModel()] found model: " + model.getCodiceModello() +
									" fw: " + firmwareRevision +
									", f.pos: " + model.getFPosPayload() +
									", fonts: " + model.getSupportedFont() +
									", actual: " + model.getActualFont() +
									", " + model.getDevice_encoding() +
									", s-edit: " + model.getStringParametersEditable());
						break;
					}
				}
			}
			// Closes on the success path; the catch below closes on failure, since no finally
			// block is used.
			sr.close();
		}catch(Exception e){
			try{ if(sr!=null) sr.close(); }catch(Exception ex){}
			model = null;
			// model is reset so a half-built model is never exposed, and any error, including a
			// bad number on some other row, is reported with the models message.
			throw new Exception(context.getString(R.string.error_loadingmodels), e);
		}
	}	
	
	
	/**
	 * Carica i dati relativi ai menu dal file presente nella cartella del driver
	 * @throws Exception
	 */
	private void loadMenus() throws Exception{
		BufferedReader sr = null;
		String[] values = null;
		String line = null;
		try{
			if(driverFolder==null){
				return;	
			}
			// A fresh map is made on each call, so entries from an earlier load are dropped.
			menus = new LinkedHashMap<String, Menu>();
						
			sr = new BufferedReader(new FileReader(new File(driverFolder, FILE_NAME_MENUS)));			
			while((line = sr.readLine())!=null){
				values = line.split("\t", -1);
				Menu menu = new Menu();				
				String idx = values[3];
				// Blank family and model-id columns become -1 so they can be compared as numbers;
				// a row is kept when its family id, its model code (ignoring case) or its model id
				// equals the model's.
				int idFamiglia = (values[0].equals(""))?-1:Integer.parseInt(values[0]);
				String codiceModello = values[1];
				int idModello = (values[2].equals(""))?-1:Integer.parseInt(values[2]);
				// Matching rows need at least 21 columns, since the label columns are read without
				// a length check; a shorter one throws and the whole menu load fails.
				if(model.getIdFamiglia()==idFamiglia || model.getCodiceModello().equalsIgnoreCase(codiceModello) || 
						model.getIdModello()==idModello){

					if(!values[0].equals("")){
						menu.setIdFamiglia(Integer.parseInt(values[0]));
					}
					if(!values[1].equals("")){
						menu.setCodiceModello(values[1]);
					}
					if(!values[2].equals("")){
						menu.setIdModello(Integer.parseInt(values[2]));
					}
					menu.setCodice(idx);
					if(!values[4].equals("")){
						menu.setIt(values[4]);
					}
					if(!values[5].equals("")){
						menu.setEn(values[5]);
					}
					if(!values[6].equals("")){
						menu.setFr(values[6]);
					}
					if(!values[7].equals("")){
						menu.setPl(values[7]);
					}
					if(!values[8].equals("")){
						menu.setEs(values[8]);
					}
					if(!values[9].equals("")){
						menu.setRu(values[9]);
					}
					if(!values[10].equals("")){
						menu.setHr(values[10]);
					}
					if(!values[11].equals("")){
						menu.setCs(values[11]);
					}
					if(!values[12].equals("")){
						menu.setDe(values[12]);
					}
					if(!values[13].equals("")){
						menu.setZh(values[13]);
					}
					if(!values[14].equals("")){
						menu.setTr(values[14]);
					}
					if(!values[15].equals("")){
						menu.setRo(values[15]);
					}
					if(!values[16].equals("")){
						menu.setPt(values[16]);
					}
					if(!values[17].equals("")){
						menu.setHu(values[17]);
					}
					if(!values[18].equals("")){
						menu.setEl(values[18]);
					}
					if(!values[19].equals("")){
						menu.setIn(values[19]);
					}
					if(!values[20].equals("")){
						menu.setTh(values[20]);
					}
					// Only codes whose integer value is below 95 are stored, e.g. "12" is kept and
					// "97" is dropped; a non-numeric code throws and aborts the load.
					if(Integer.parseInt(idx) < 95){
						menus.put(idx, menu);
					}
				}
			}
			sr.close();
			// An empty result becomes null, and filterMenus hands that null straight to callers.
			if(menus.isEmpty()){
				menus = null;
			}
		}catch(Exception e){
			try{ if(sr!=null) sr.close(); }catch(Exception ex){}
			// The map is cleared so callers never see a partial set.
			menus = null;
			throw new Exception(context.getString(R.string.error_loadingmenu), e);
		}
	}
	
	/**
	 * Carica i dati relativi ai Submenu dal file presente nella cartella del driver
	 * @throws Exception
	 */
	private void loadSubMenus() throws Exception{
		BufferedReader sr = null;
		String[] values = null;
		String line = null;
		try{
			if(driverFolder==null){
				return;
			}				
			subMenus = new LinkedHashMap<String, SubMenu>();
			
			sr = new BufferedReader(new FileReader(new File(driverFolder, FILE_NAME_SUBMENUS)));			
			while((line = sr.readLine())!=null){
				values = line.split("\t", -1);
				// The key joins code and subcode, e.g. "3" and "2" give "3.2"; a repeated pair
				// replaces the earlier submenu but keeps its original position, as LinkedHashMap
				// does when a key is put again.
				String idx = values[3] + "." + values[4];
				int idFamiglia = (values[0].equals(""))?-1:Integer.parseInt(values[0]);
				String codiceModello = values[1];
				int idModello = (values[2].equals(""))?-1:Integer.parseInt(values[2]);
				if(model.getIdFamiglia()==idFamiglia || model.getCodiceModello().equalsIgnoreCase(codiceModello) || 
						model.getIdModello()==idModello){
					SubMenu sottoMenu = new SubMenu();
					// Only a short row inside this block is logged and skipped. Columns 0 to 4
					// were already read above, so a row with fewer than five fields, or a bad
					// number, still aborts the whole load.
					try{
						if(!values[0].equals("")){
							sottoMenu.setIdFamiglia(Integer.parseInt(values[0])) ;
						}
						if(!values[1].equals("")){
							sottoMenu.setCodiceModello(values[1]);
						}
						if(!values[2].equals("")){
							sottoMenu.setIdModello(Integer.parseInt(values[2]));
						}
						sottoMenu.setCodice(values[3]);
						sottoMenu.setSottoCodice(values[4]) ;
						if(!values[5].equals("")){
							sottoMenu.setIt(values[5]);
						}
						if(!values[6].equals("")){
							sottoMenu.setEn(values[6]);
						}
						if(!values[7].equals("")){
							sottoMenu.setFr(values[7]);
						}
						if(!values[8].equals("")){
							sottoMenu.setPl(values[8]);
						}
						if(!values[9].equals("")){
							sottoMenu.setEs(values[9]);
						}
						if(!values[10].equals("")){
							sottoMenu.setRu(values[10]);
						}
						if(!values[11].equals("")){
							sottoMenu.setHr(values[11]);
						}
						if(!values[12].equals("")){
							sottoMenu.setCs(values[12]);
						}
						if(!values[13].equals("")){
							sottoMenu.setDe(values[13]);
						}
						if(!values[14].equals("")){
							sottoMenu.setZh(values[14]);
						}
						if(!values[15].equals("")){
							sottoMenu.setTr(values[15]);
						}
						if(!values[16].equals("")){
							sottoMenu.setRo(values[16]);
						}
						if(!values[17].equals("")){
							sottoMenu.setPt(values[17]);
						}
						if(!values[18].equals("")){
							sottoMenu.setHu(values[18]);
						}
						if(!values[19].equals("")){
							sottoMenu.setEl(values[19]);
						}
						if(!values[20].equals("")){
							sottoMenu.setIn(values[20]);
						}
						if(!values[21].equals("")){
							sottoMenu.setTh(values[21]);
						}
						subMenus.put(idx, sottoMenu);
					}catch(ArrayIndexOutOfBoundsException e){
						Log.e("com.examplevendor","submenu malformato, id:" + values[0] + " " + values[1] + " " + values[2] + " " + 
								values[3] + " " + values[4]);
					}
				}
			}
			sr.close();
			// An empty result becomes null, which filterSubMenus then reports as nothing found.
			if(subMenus.isEmpty()){
				subMenus = null;
			}
		}catch(Exception e){
			try{ if(sr!=null) sr.close(); }catch(Exception ex){}
			subMenus = null;
			throw new Exception(context.getString(R.string.error_loadingmenu), e);
		}
	}	
	


	/**
	 * Carica i dati relativi all'enumerazione dei parametri dal file presente nella cartella del driver
	 * @throws Exception
	 */
	private void loadParametersEnumeration() throws Exception{
		BufferedReader sr = null;
		String[] values = null;
		String line = null;
		try{
			if(driverFolder==null){
				return;	
			}
			// Not filtered by model: every row of the file is kept.
			parameterEnumerations = new LinkedHashMap<Integer, List<ParameterEnum>>();

			sr = new BufferedReader(new FileReader(new File(driverFolder, FILE_NAME_PARAMETERENUMS)));			
			while((line = sr.readLine())!=null){
				values = line.split("\t", -1);
				// Column 0 is parsed outside the inner try, so a blank or non-numeric id aborts
				// the whole load, while a row missing label columns is only logged and skipped.
				int idParametroEnumeratore = Integer.parseInt(values[0]);
				List<ParameterEnum> list = parameterEnumerations.get(idParametroEnumeratore);
				ParameterEnum parEn = new ParameterEnum();
				try{
					// Labels are stored as read, empty ones included, unlike the guarded setters
					// used in the other loaders.
					parEn.setValore(Integer.parseInt(values[1]));
					parEn.setIt(values[2]);
					parEn.setEn(values[3]);				
					parEn.setFr(values[4]);
					parEn.setPl(values[5]);
					parEn.setEs(values[6]);
					parEn.setRu(values[7]);
					parEn.setHr(values[8]);
					parEn.setCs(values[9]);
					parEn.setDe(values[10]);
					parEn.setZh(values[11]);
					parEn.setTr(values[12]);
					parEn.setRo(values[13]);
					parEn.setPt(values[14]);
					parEn.setHu(values[15]);
					parEn.setEl(values[16]);
					parEn.setIn(values[17]);
					parEn.setTh(values[18]);
					if(list==null){
						list = new ArrayList<ParameterEnum>();
					}				
					list.add(parEn);
					// Putting the list back on every row is what registers a newly created list;
					// for an id already present it changes nothing.
					parameterEnumerations.put(idParametroEnumeratore, list);
				}catch(ArrayIndexOutOfBoundsException e){
					Log.e("com.examplevendor","Parametro enumeratore malformato, id:" + idParametroEnumeratore + " valore:" + (values.length > 1 ? values[1] : ""));
				}

			}
			// There is no empty-to-null step here, so after a successful read the map stays
			// non-null even when the file had no rows.
			sr.close();
		}catch(Exception e){
			try{ if(sr!=null) sr.close(); }catch(Exception ex){}
			parameterEnumerations = null;
			throw new Exception(context.getString(R.string.error_loadingparamtersenumerations), e);
		}
	}

	/**
	 * Carica i dati relativi ai bit dei parametri a checkbox dal file presente nella cartella del driver
	 * @throws Exception
	 */
	private void loadMenuParameterCkb() throws Exception{
		BufferedReader sr = null;
		String[] values = null;
		String line = null;
		try{
			if(driverFolder==null){
				return;
			}
			// Rows are not filtered by model; each row needs at least 19 columns, or the whole
			// load fails.
			menuParameterCkb = new LinkedHashMap<String, MenuParameterCkb>();
			
			sr = new BufferedReader(new FileReader(new File(driverFolder, FILE_NAME_MENU_PARAMETER_CKB)));			
			while((line = sr.readLine())!=null){
				values = line.split("\t", -1);
				MenuParameterCkb ckb = new MenuParameterCkb();
				if(!values[0].equals("")){
					ckb.setIdMenuParameterCkb(Integer.parseInt(values[0]));
				}
				if(!values[1].equals("")){
					ckb.setBit(Short.parseShort(values[1])) ;
				}
				if(!values[2].equals("")){
					ckb.setIt(values[2]);
				}
				if(!values[3].equals("")){
					ckb.setEn(values[3]);
				}
				if(!values[4].equals("")){
					ckb.setFr(values[4]);
				}
				if(!values[5].equals("")){
					ckb.setPl(values[5]);
				}
				if(!values[6].equals("")){
					ckb.setEs(values[6]);
				}
				if(!values[7].equals("")){
					ckb.setRu(values[7]);
				}
				if(!values[8].equals("")){
					ckb.setHr(values[8]);
				}
				if(!values[9].equals("")){
					ckb.setCs(values[9]);
				}
				if(!values[10].equals("")){
					ckb.setDe(values[10]);
				}
				if(!values[11].equals("")){
					ckb.setZh(values[11]);
				}
				if(!values[12].equals("")){
					ckb.setTr(values[12]);
				}
				if(!values[13].equals("")){
					ckb.setRo(values[13]);
				}
				if(!values[14].equals("")){
					ckb.setPt(values[14]);
				}
				if(!values[15].equals("")){
					ckb.setHu(values[15]);
				}
				if(!values[16].equals("")){
					ckb.setEl(values[16]);
				}
				if(!values[17].equals("")){
					ckb.setIn(values[17]);
				}
				if(!values[18].equals("")){
					ckb.setTh(values[18]);
				}
				// The key is id and bit joined by "_", the same form filterMenuParameterCkb
				// builds; a repeated pair overwrites the earlier label.
				menuParameterCkb.put(ckb.getIdMenuParameterCkb() + "_" + ckb.getBit(), ckb);
			}
			sr.close();
			if(menuParameterCkb.isEmpty()){
				menuParameterCkb = null;
			}
		}catch(Exception e){
			try{ if(sr!=null) sr.close(); }catch(Exception ex){}
			menuParameterCkb = null;
			// Failures here reuse the menu-loading error message.
			throw new Exception(context.getString(R.string.error_loadingmenu), e);
		}
	}
	
	/**
	 * Carica i dati relativi ai parametri dal file presente nella cartella del driver
	 * @throws Exception
	 */
	private void loadParameters() throws Exception{
		BufferedReader sr = null;
		String[] values = null;
		String line = null;
		try{
			if(driverFolder==null){
				return;
			}
			parameters = new LinkedHashMap<String, Parameter>();
			
			sr = new BufferedReader(new FileReader(new File(driverFolder, FILE_NAME_PARAMETERS)));			
			while((line = sr.readLine())!=null){
				values = line.split("\t", -1);
				Parameter parameter = new Parameter();
				// Here family, model code and model id sit in columns 2 to 4, unlike the menu
				// files, where they come first.
				int idFamiglia = (values[2].equals(""))?-1:Integer.parseInt(values[2]);
				String codiceModello =  values[3];
				int idModello = (values[4].equals(""))?-1:Integer.parseInt(values[4]);
				if(model.getIdFamiglia()==idFamiglia || model.getCodiceModello().equalsIgnoreCase(codiceModello) || 
						model.getIdModello()==idModello){
					if(!values[0].equals("")){
						parameter.setIdModelloParametro(Integer.parseInt(values[0]));
					}
					// Column 1 is parsed without a blank check, so a matching row with an empty
					// parameter id aborts the load.
					parameter.setIdParametro(Integer.parseInt(values[1]));
					if(!values[2].equals("")){
						parameter.setIdFamiglia(Integer.parseInt(values[2]));
					}
					if(!values[3].equals("")){
						parameter.setCodiceModello(values[3]);
					}
					if(!values[4].equals("")){
						parameter.setIdModello(Integer.parseInt(values[4]));
					}
					if(!values[5].equals("")){
						parameter.setIdIndirizzoParametro(Integer.parseInt(values[5]));
					}
					if(!values[6].equals("")){
						parameter.setIdMenuParametro(Integer.parseInt(values[6]));
					}
					if(!values[7].equals("")){
						parameter.setIdMenuParametroCkb(Integer.parseInt(values[7]));
					}

					if(!values[8].equals("")){
						parameter.setUM(values[8]);
					}
					if(!values[9].equals("")){
						parameter.setTipo(values[9]);
					}
					if(!values[10].equals("")){
						parameter.setCodiceParametro(values[10]);
					}
					if(!values[11].equals("")){
						parameter.setIndirizzoModbus(values[11]);
					}
					if(!values[12].equals("")){
						parameter.setLunghezza(Short.parseShort(values[12]));
					}
					if(!values[13].equals("")){
						parameter.setFormato(values[13]);
					}
					if(!values[14].equals("")){
						parameter.setIdParametroEnumeratore(Integer.parseInt(values[14]));
					}
					if(!values[15].equals("")){
						parameter.setScala(Integer.parseInt(values[15]));
					}
					if(!values[16].equals("")){
						parameter.setValoreMin(Long.parseLong(values[16]));
					}
					if(!values[17].equals("")){
						parameter.setValoreMax(Long.parseLong(values[17]));
					}
					if(!values[18].equals("")){
						parameter.setValoreDefault(values[18]);
					}
					if(!values[19].equals("")){
						parameter.setLivelloAccesso(values[19]);
					}
					if(!values[20].equals("")){
						parameter.setFunzioneScrittura(Short.parseShort(values[20]));
					}
					if(!values[21].equals("")){
						parameter.setMask(values[21]);
					}
					if(!values[22].equals("")){
						parameter.setIt(values[22]);
					}
					if(!values[23].equals("")){
						parameter.setEn(values[23]);
					}
					if(!values[24].equals("")){
						parameter.setFr(values[24]);
					}
					if(!values[25].equals("")){
						parameter.setPl(values[25]);
					}
					if(!values[26].equals("")){
						parameter.setEs(values[26]);
					}
					if(!values[27].equals("")){
						parameter.setRu(values[27]);
					}
					if(!values[28].equals("")){
						parameter.setHr(values[28]);
					}
					if(!values[29].equals("")){
						parameter.setCs(values[29]);
					}
					if(!values[30].equals("")){
						parameter.setDe(values[30]);
					}
					if(!values[31].equals("")){
						parameter.setZh(values[31]);
					}
					if(!values[32].equals("")){
						parameter.setTr(values[32]);
					}
					if(!values[33].equals("")){
						parameter.setRo(values[33]);
					}
					if(!values[34].equals("")){
						parameter.setPt(values[34]);
					}
					if(!values[35].equals("")){
						parameter.setHu(values[35]);
					}
					if(!values[36].equals("")){
						parameter.setEl(values[36]);
					}
					if(!values[37].equals("")){
						parameter.setIn(values[37]);
					}
					if(!values[38].equals("")){
						parameter.setTh(values[38]);
					}
					if(!values[39].equals("")){
						// This value is the bit set that filterParametersByAccessLevel tests.
						parameter.setPsw(Integer.parseInt(values[39]));
					}
					// Characters 1 and 2 of the code are read as a number and the parameter is
					// kept only below 95, e.g. "X07.3" gives 7 and is kept, while "X96.1" is
					// dropped. A code shorter than three characters, or not numeric there, aborts
					// the load.
					if(Integer.parseInt(parameter.getCodiceParametro().substring(1,3)) < 95){
						parameters.put(parameter.getCodiceParametro(), parameter);
					}
				}
			}
			sr.close();
			if(parameters.isEmpty()){
				parameters = null;
			}
		}catch(Exception e){
			try{ if(sr!=null) sr.close(); }catch(Exception ex){}
			parameters = null;
			throw new Exception(context.getString(R.string.error_loadingparameters), e);
		}
	}	
	
	/**
	 * Carica i dati relativi ai comandi dal file presente nella cartella del driver
	 * @throws Exception
	 */
	private void loadCommands() throws Exception{
		BufferedReader sr = null;
		String[] values = null;
		String line = null;
		try{
			if(driverFolder==null){
				return;	
			}
			// A fresh map on each call; rows are filtered by the same family, model-code and
			// model-id test as the parameters.
			commands = new LinkedHashMap<Integer, Command>();
			
			sr = new BufferedReader(new FileReader(new File(driverFolder, FILE_NAME_COMMANDS)));			
			while((line = sr.readLine())!=null){
				values = line.split("\t", -1);
				Command command = new Command();				
				int idFamiglia = (values[2].equals(""))?-1:Integer.parseInt(values[2]);
				String codiceModello =  values[3];
				int idModello = (values[4].equals(""))?-1:Integer.parseInt(values[4]);
				if(model.getIdFamiglia()==idFamiglia || model.getCodiceModello().equalsIgnoreCase(codiceModello) || 
						model.getIdModello()==idModello){
					if(!values[0].equals("")){
						command.setIdModelloComando(Integer.parseInt(values[0]));
					}
					if(!values[1].equals("")){
						command.setIdComando(Integer.parseInt(values[1]));
					}
					if(!values[2].equals("")){
						command.setIdFamiglia(Integer.parseInt(values[2]));
					}
					if(!values[3].equals("")){
						command.setCodiceModello(values[3]);
					}
					if(!values[4].equals("")){
						command.setIdModello(Integer.parseInt(values[4]));
					}
					if(!values[5].equals("")){
						command.setIdIndirizzoComando(Integer.parseInt(values[5]));
					}
					if(!values[6].equals("")){
						command.setIndirizzoModbus(values[6]);
					}
					if(!values[7].equals("")){
						command.setValore(Integer.parseInt(values[7]));
					}
					if(!values[8].equals("")){
						command.setIt(values[8]);
					}
					if(!values[9].equals("")){
						command.setEn(values[9]);
					}
					if(!values[10].equals("")){
						command.setFr(values[10]);
					}
					if(!values[11].equals("")){
						command.setPl(values[11]);
					}
					if(!values[12].equals("")){
						command.setEs(values[12]);
					}
					if(!values[13].equals("")){
						command.setRu(values[13]);
					}
					if(!values[14].equals("")){
						command.setHr(values[14]);
					}
					if(!values[15].equals("")){
						command.setCs(values[15]);
					}
					if(!values[16].equals("")){
						command.setDe(values[16]);
					}
					if(!values[17].equals("")){
						command.setZh(values[17]);
					}
					if(!values[18].equals("")){
						command.setTr(values[18]);
					}
					if(!values[19].equals("")){
						command.setRo(values[19]);
					}
					if(!values[20].equals("")){
						command.setPt(values[20]);
					}
					if(!values[21].equals("")){
						command.setHu(values[21]);
					}
					if(!values[22].equals("")){
						command.setEl(values[22]);
					}
					if(!values[23].equals("")){
						command.setIn(values[23]);
					}
					if(!values[24].equals("")){
						command.setTh(values[24]);
					}
					if(!values[25].equals("")){
						command.setPsw(Integer.parseInt(values[25]));
					}
					// Keyed by command id; when two matching rows share an id, the later one
					// replaces the earlier.
					commands.put(command.getIdComando(), command);
				}
			}
			sr.close();			
			if(commands.isEmpty()){
				commands = null;
			}
		}catch(Exception e){
			try{ if(sr!=null) sr.close(); }catch(Exception ex){}
			commands = null;
			throw new Exception(context.getString(R.string.error_loadingcommands), e);
		}
	}	
	


	/**
	 * Carica i dati relativi alle misure dal file presente nella cartella del driver
	 * @throws Exception
	 */
	private void loadMeasures() throws Exception{
		BufferedReader sr = null;
		String[] values = null;
		String line = null;
		try{
			if(driverFolder==null){
				return;
			}
			measures = new LinkedHashMap<Integer, Measure>();
			
			sr = new BufferedReader(new FileReader(new File(driverFolder, FILE_NAME_MEASURES)));			
			while((line = sr.readLine())!=null){
				values = line.split("\t", -1);
				Measure measure = new Measure();				
				int idFamiglia = (values[2].equals(""))?-1:Integer.parseInt(values[2]);
				String codiceModello =  values[3];
				int idModello = (values[4].equals(""))?-1:Integer.parseInt(values[4]);

				// Matching rows need 55 columns: 17 long labels and 17 short labels follow the
				// data columns, and any missing column aborts the load.
				if(model.getIdFamiglia()==idFamiglia || model.getCodiceModello().equalsIgnoreCase(codiceModello) || 
						model.getIdModello()==idModello){
					if(!values[0].equals("")){
						measure.setIdModelloMisura(Integer.parseInt(values[0]));
					}
					if(!values[1].equals("")){
						measure.setIdMisura(Integer.parseInt(values[1]));
					}
					if(!values[2].equals("")){
						measure.setIdFamiglia(Integer.parseInt(values[2]));
					}
					if(!values[3].equals("")){
						measure.setCodiceModello(values[3]);
					}
					if(!values[4].equals("")){
						measure.setIdModello(Integer.parseInt(values[4]));
					}
					if(!values[5].equals("")){
						measure.setIdIndirizzo(Integer.parseInt(values[5]));
					}
					if(!values[6].equals("")){
						measure.setIdMenuMisura(Integer.parseInt(values[6]));
					}
					if(!values[7].equals("")){
						measure.setIndicatoreDefault(values[7]);
					}
					if(!values[8].equals("")){
						measure.setUM(values[8]);
					}
					if(!values[9].equals("")){
						measure.setTipo(values[9]);
					}
					if(!values[10].equals("")){
						// Any non-empty value other than "0" marks the measure as scalable.
						measure.setScalabile(values[10].equals("0")?false:true);
					}
					if(!values[11].equals("")){
						measure.setIdMisuraMin(Integer.parseInt(values[11]));
					}
					if(!values[12].equals("")){
						measure.setIdMisuraMax(Integer.parseInt(values[12]));
					}
					if(!values[13].equals("")){
						measure.setIdMisuraAvg(Integer.parseInt(values[13]));
					}
					if(!values[14].equals("")){
						measure.setIndirizzoModbus(values[14]);
					}
					if(!values[15].equals("")){
						measure.setLunghezza(Short.parseShort(values[15]));
					}
					if(!values[16].equals("")){
						measure.setFormato(values[16]);
					}
					if(!values[17].equals("")){
						measure.setScala(Integer.parseInt(values[17]));
					}
					if(!values[18].equals("")){
						measure.setIdMisuraEnumeratore(Integer.parseInt(values[18]));
					}
					if(!values[19].equals("")){
						measure.setPrecisione(Short.parseShort(values[19]));
					}
					if(!values[20].equals("")){
						measure.setMask(values[20]);
					}
					if(!values[21].equals("")){
						measure.setIt(values[21]);
					}
					if(!values[22].equals("")){
						measure.setEn(values[22]);
					}
					if(!values[23].equals("")){
						measure.setFr(values[23]);
					}
					if(!values[24].equals("")){
						measure.setPl(values[24]);
					}
					if(!values[25].equals("")){
						measure.setEs(values[25]);
					}
					if(!values[26].equals("")){
						measure.setRu(values[26]);
					}
					if(!values[27].equals("")){
						measure.setHr(values[27]);
					}
					if(!values[28].equals("")){
						measure.setCs(values[28]);
					}
					if(!values[29].equals("")){
						measure.setDe(values[29]);
					}
					if(!values[30].equals("")){
						measure.setZh(values[30]);
					}
					if(!values[31].equals("")){
						measure.setTr(values[31]);
					}
					if(!values[32].equals("")){
						measure.setRo(values[32]);
					}
					if(!values[33].equals("")){
						measure.setPt(values[33]);
					}
					if(!values[34].equals("")){
						measure.setHu(values[34]);
					}
					if(!values[35].equals("")){
						measure.setEl(values[35]);
					}
					if(!values[36].equals("")){
						measure.setIn(values[36]);
					}
					if(!values[37].equals("")){
						measure.setTh(values[37]);
					}
					if(!values[38].equals("")){
						measure.setItShort(values[38]);
					}
					if(!values[39].equals("")){
						measure.setEnShort(values[39]);
					}
					if(!values[40].equals("")){
						measure.setFrShort(values[40]);
					}
					if(!values[41].equals("")){
						measure.setPlShort(values[41]);
					}
					if(!values[42].equals("")){
						measure.setEsShort(values[42]);
					}
					if(!values[43].equals("")){
						measure.setRuShort(values[43]);
					}
					if(!values[44].equals("")){
						measure.setHrShort(values[44]);
					}
					if(!values[45].equals("")){
						measure.setCsShort(values[45]);
					}
					if(!values[46].equals("")){
						measure.setDeShort(values[46]);
					}
					if(!values[47].equals("")){
						measure.setZhShort(values[47]);
					}
					if(!values[48].equals("")){
						measure.setTrShort(values[48]);
					}
					if(!values[49].equals("")){
						measure.setRoShort(values[49]);
					}
					if(!values[50].equals("")){
						measure.setPtShort(values[50]);
					}
					if(!values[51].equals("")){
						measure.setHuShort(values[51]);
					}
					if(!values[52].equals("")){
						measure.setElShort(values[52]);
					}
					if(!values[53].equals("")){
						measure.setInShort(values[53]);
					}
					if(!values[54].equals("")){
						measure.setThShort(values[54]);
					}

					// Keyed by measure id; filterMeasures later groups these entries by menu id.
					measures.put(measure.getIdMisura(), measure);
				}
			}
			sr.close();
			if(measures.isEmpty()){
				measures = null;
			}
		}catch(Exception e){
			try{ if(sr!=null) sr.close(); }catch(Exception ex){}
			measures = null;
			throw new Exception(context.getString(R.string.error_loadingmeasures), e);
		}
	}	
	


	/**
	 * Carica i dati relativi all'enumerazione delle misure dal file presente nella cartella del driver
	 * @throws Exception
	 */
	private void loadMeasuresEnumeration() throws Exception{
		BufferedReader sr = null;
		String[] values = null;
		String line = null;
		try{
			if(driverFolder==null){
				return;	
			}			
			measureEnumerations = new LinkedHashMap<Integer, List<MeasureEnum>>();
			
			sr = new BufferedReader(new FileReader(new File(driverFolder, FILE_NAME_MEASUREENUMS)));			
			while((line = sr.readLine())!=null){
				values = line.split("\t", -1);
				// As with the parameter enumerations, a bad id aborts the load, while a short row
				// is only logged and skipped.
				int idMisuraEnumeratore = Integer.parseInt(values[0]);
				List<MeasureEnum> list = measureEnumerations.get(idMisuraEnumeratore);
				MeasureEnum mesEn = new MeasureEnum();
				try{
					mesEn.setValore(Integer.parseInt(values[1]));
					mesEn.setIt(values[2]);
					mesEn.setEn(values[3]);				
					mesEn.setFr(values[4]);
					mesEn.setPl(values[5]);
					mesEn.setEs(values[6]);
					mesEn.setRu(values[7]);
					mesEn.setHr(values[8]);
					mesEn.setCs(values[9]);
					mesEn.setDe(values[10]);
					mesEn.setZh(values[11]);
					mesEn.setTr(values[12]);
					mesEn.setRo(values[13]);
					mesEn.setPt(values[14]);
					mesEn.setHu(values[15]);
					mesEn.setEl(values[16]);
					mesEn.setIn(values[17]);
					mesEn.setTh(values[18]);
					if(list==null){
						list = new ArrayList<MeasureEnum>();
					}				
					list.add(mesEn);
					measureEnumerations.put(idMisuraEnumeratore, list);
				}catch(ArrayIndexOutOfBoundsException e){
					Log.e("com.examplevendor","Misura enumeratore malformato, id:" + idMisuraEnumeratore + " valore:" + (values.length > 1 ? values[1] : ""));
				}
			}
			sr.close();
		}catch(Exception e){
			try{ if(sr!=null) sr.close(); }catch(Exception ex){}
			measureEnumerations = null;
			throw new Exception(context.getString(R.string.error_loadingmeasuresenumerations), e);
		}
	}	
	
	/**
	 * Carica i dati relativi ai menu misure dal file presente nella cartella del driver, tenendo solo i menu
	 * che contengono almeno una misura
	 * @throws Exception
	 */
	private void loadMenuMeasures() throws Exception{
		BufferedReader sr = null;
		String[] values = null;
		String line = null;
		try{
			if(driverFolder==null){
				return;	
			}			
			menuMeasures = new LinkedHashMap<Integer, MenuMeasure>();
						
			sr = new BufferedReader(new FileReader(new File(driverFolder, FILE_NAME_MEASURES_MENU)));			
			while((line = sr.readLine())!=null){
				values = line.split("\t", -1);
				// A blank id becomes -1, which then only matches measures whose menu id is -1.
				int idx = (values[0].equals(""))?-1:Integer.parseInt(values[0]);
				MenuMeasure menu = new MenuMeasure();
				try{
					// A menu is kept only when at least one loaded measure points to it.
					// filterMeasures returns null for none, and it is called twice per row, each
					// time scanning every measure.
					if(filterMeasures(idx)!=null && filterMeasures(idx).size() > 0){
						if(!values[0].equals("")){
							menu.setIdMenuMisura(idx);
						}
						if(!values[1].equals("")){
							menu.setIt(values[1]);
						}
						if(!values[2].equals("")){
							menu.setEn(values[2]);
						}
						if(!values[3].equals("")){
							menu.setFr(values[3]);
						}
						if(!values[4].equals("")){
							menu.setPl(values[4]);
						}
						if(!values[5].equals("")){
							menu.setEs(values[5]);
						}
						if(!values[6].equals("")){
							menu.setRu(values[6]);
						}
						if(!values[7].equals("")){
							menu.setHr(values[7]);
						}
						if(!values[8].equals("")){
							menu.setCs(values[8]);
						}
						if(!values[9].equals("")){
							menu.setDe(values[9]);
						}
						if(!values[10].equals("")){
							menu.setZh(values[10]);
						}
						if(!values[11].equals("")){
							menu.setTr(values[11]);
						}
						if(!values[12].equals("")){
							menu.setRo(values[12]);
						}
						if(!values[13].equals("")){
							menu.setPt(values[13]);
						}
						if(!values[14].equals("")){
							menu.setHu(values[14]);
						}
						if(!values[15].equals("")){
							menu.setEl(values[15]);
						}
						if(!values[16].equals("")){
							menu.setIn(values[16]);
						}
						if(!values[17].equals("")){
							menu.setTh(values[17]);
						}
						menuMeasures.put(idx, menu);
					}
				}catch(ArrayIndexOutOfBoundsException e){
					Log.e("com.examplevendor","menu misura malformato, id:" + values[0] + " " + values[1] + " " + values[2] + " " + 
							values[3] + " " + values[4]);
				}
			}
			sr.close();
			// An empty result becomes null, which getMenuMeasures returns as is.
			if(menuMeasures.isEmpty()){
				menuMeasures = null;
			}
		}catch(Exception e){
			try{ if(sr!=null) sr.close(); }catch(Exception ex){}
			menuMeasures = null;
			throw new Exception(context.getString(R.string.error_loadingmenumeasures), e);
		}
	}	


// ------------------------------------------------------- FILTERS -----------------------------------------------------------------    
	
	/**
	 * Filtra i menu
	 * @return lista dei menu filtrati, se null non è stato trovato nulla
	 */
	public LinkedHashMap<String, Menu> filterMenus(){
		// No filtering happens here: it returns the live map built by loadMenus, or null.
		return menus;		
	}
	
	/**
	 * Filtra i sottoMenu, per il menu ricevuto in entrata
	 * @return lista dei submenu filtrati, se null non è stato trovato nulla
	 */
	public LinkedHashMap<String, SubMenu> filterSubMenus(String menuCode){
		LinkedHashMap<String, SubMenu> resource = null;
		try{
			// Null subMenus means nothing was loaded, which is reported the same way as no match.
			if(subMenus==null){
				return null;
			}
			LinkedHashMap<String, SubMenu> list = new LinkedHashMap<String, SubMenu>();
			for(SubMenu subM : subMenus.values()){
				// Matches on the menu code alone, e.g. menuCode "3" selects "3.1" and "3.2"; the
				// result is rekeyed by getCodiceCompleto.
				if(subM.getCodice().equals(menuCode)){
					list.put(subM.getCodiceCompleto(), subM);
				}
			}
			if(list.isEmpty()){
				list = null;
			}
			resource = list;
		}catch(Exception e){
			resource = null;
		}
		return resource;
	}
	
	
	
	/**
	 * Filtra i parametri, in funzione dell'avanzamento del menu
	 * @return lista dei parametri filtrati, se null non è stato trovato nulla
	 */
	public LinkedHashMap<String, Parameter> filterParameters(String menuCode){
		LinkedHashMap<String, Parameter> resource = null;
		try{
			if(parameters==null){
				return null;
			}
			LinkedHashMap<String, Parameter> list = new LinkedHashMap<String, Parameter>();
			for(Parameter par : parameters.values()){
				String cod = par.getCodiceParametro();
				// The menu part is the text between the first character and the last dot, e.g.
				// "X07.3" gives "07", so menuCode must match that text exactly, leading zero
				// included. A code with no dot makes substring throw, and the whole call returns
				// null.
				String c = cod.substring(1 , cod.lastIndexOf("."));
				if(c.equals(menuCode)){
					list.put(par.getCodiceParametro(), par);
				}
			}
			if(list.isEmpty()){
				list = null;
			}
			resource = list;		
		}catch(Exception e){
			resource = null;
		}
		return resource;
	}

	/**
	 * Filtra i parametri, ricevendo una lista di codici
	 * @return lista dei parametri filtrati, se null non è stato trovato nulla
	 */
	private LinkedHashMap<String, Parameter> filterParameters(List<String> nodes){
		LinkedHashMap<String, Parameter> resource = null;
		try{
			if(parameters==null){
				return null;
			}
			LinkedHashMap<String, Parameter> list = new LinkedHashMap<String, Parameter>();
			// Iterating the parameter map rather than the list means results come back in file
			// order, not in the order of nodes; codes absent from the map are ignored.
			for(Parameter par : parameters.values()){
				String cod = par.getCodiceParametro();

				if (nodes.contains(cod)){
					list.put(par.getCodiceParametro(), par);
				}
			}
			if(list.isEmpty()){
				list = null;
			}
			resource = list;
		}catch(Exception e){
			resource = null;
		}
		return resource;
	}


	/**
	 * Filtra i parametri, in funzione del livello di visibilità in cui ci si trova
	 * @return lista dei parametri filtrati, se null non è stato trovato nulla
	 */
	public static LinkedHashMap<String, Parameter> filterParametersByAccessLevel(LinkedHashMap<String, Parameter> unfilteredList, boolean isAdvanced, boolean showAll){
		LinkedHashMap<String, Parameter> resource = null;
		// A static method that works on whatever map it is given; a null input gives null, and a
		// result with no entries also gives null.
		if(unfilteredList==null){
			return null;
		}
		try{
			LinkedHashMap<String, Parameter> list = new LinkedHashMap<String, Parameter>();
			for(Parameter par : unfilteredList.values()){
				int tmpPsw = par.getPsw();
				// A parameter passes if showAll is set, if the caller is advanced and bit 0x8 is
				// set, or if neither bit 0x8 nor bit 0x10 is set. For example psw 0 always passes,
				// psw 0x8 passes only for advanced callers, and psw 0x10 passes only with showAll.
				if(((isAdvanced && (tmpPsw & 0x8) != 0x0) || showAll || 	//advanced
						(tmpPsw & 0x18) == 0x0)) { 							//o senza sicurezza
					list.put(par.getCodiceParametro(), par);
				}
			}
			if(list.isEmpty()){
				list = null;
			}
			resource = list;		
		}catch(Exception e){
			resource = null;
		}
		return resource;
	}


    /**
     * Restituiscono i codici dei tre parametri password (abilitazione, utente, avanzato) definiti nel model.
     * @return codice del parametro password
     */
	public String getCodiceParPswEn(){return model.getPswEn();}
	/**
	 * These getters dereference model directly, so they throw if called before a model is loaded;
	 * the codes are stored only for rows with complete customer and family data.
	 */
	public String getCodiceParPswUser(){return model.getPswUser();}
	public String getCodiceParPswAdv(){return model.getPswAdv();}
	/**
	 * True only when all three password codes are non-null and non-empty; a single blank code
	 * makes it false.
	 */
	public boolean isDevicePasswordsAvailable(){
	    return (getCodiceParPswEn()!=null&&!getCodiceParPswEn().isEmpty()&&
                getCodiceParPswUser()!=null&&!getCodiceParPswUser().isEmpty()&&
                getCodiceParPswAdv()!=null&&!getCodiceParPswAdv().isEmpty());
    }

	/**
	 * A null code may go in the list: every stored parameter has a non-null code, so a null entry
	 * matches nothing. The result is null when none of the three codes names a loaded parameter.
	 */
	public LinkedHashMap<String, Parameter> getPasswordsParameters(){
	    List<String> codPSwParam = new ArrayList<>();
	    codPSwParam.add(model.getPswEn());
        codPSwParam.add(model.getPswUser());
        codPSwParam.add(model.getPswAdv());
		return filterParameters(codPSwParam);
	}	
	
	/**
	 * Filtra l'istanza di un parametro, conoscendo il suo codice
	 * @return istanza del parametro, se null non è stato trovato nulla
	 */
	public Parameter filterParameter(String code){
		// Plain lookup by full code; null when parameters were not loaded or the code is unknown.
		Parameter resource = null;
		try{
			if(parameters!=null){
				resource = parameters.get(code);
			}
		}catch(Exception e){
			resource = null;
		}
		return resource;
	}


	/**
	 * Carica gli elementi per la lista speciale parametri tipo enumeratore
	 * @return mappa valore-descrizione degli elementi compresi tra valoreMin e valoreMax, null in caso di errore
	 */
	public LinkedHashMap<Integer,String> filterParameterEnum(String code, long valoreMin, long valoreMax){
		// Starts as an empty map, so missing enumeration data, or no list for this enumerator id,
		// gives an empty map. An unknown code, or unloaded parameters, throws in the lookup below
		// and gives null.
		LinkedHashMap<Integer, String> resource = new LinkedHashMap<Integer, String>();
		try{
			if(parameterEnumerations!=null){
				List<ParameterEnum> pEnumerations = parameterEnumerations.get(parameters.get(code).getIdParametroEnumeratore());
				if(pEnumerations!=null){
					for(ParameterEnum pe : pEnumerations) {
						// Both bounds are inclusive, e.g. min 1 and max 3 over values 0 to 5 keep
						// 1, 2 and 3, in file order.
						if (pe.getValore() >= valoreMin && pe.getValore() <= valoreMax) {
							resource.put(pe.getValore(), pe.getDescription(culture));
						}
					}
				}
			}
		}catch(Exception e){
			//non ho trovato enumerazioni per questo parametro
			resource = null;
		}
		return resource;
	}

	/**
	 * Carica gli elementi per la lista speciale misure tipo enumeratore
	 * @return mappa valore-descrizione degli elementi, null in caso di errore
	 */
	public LinkedHashMap<Integer,String> filterMeasureEnum(Short enumerator){
		LinkedHashMap<Integer, String> resource = new LinkedHashMap<Integer, String>();
		try{
			if(measureEnumerations!=null){
				// Unboxing a null Short throws, and the catch turns that into a null result; an
				// unknown id gives an empty map. Unlike filterParameterEnum, no range is applied.
				List<MeasureEnum> mEnumerations = measureEnumerations.get((int)enumerator);
				if(mEnumerations!=null){
					for(MeasureEnum me : mEnumerations){
						resource.put(me.getValore(),me.getDescription(culture));
					}
				}
			}
		}catch(Exception e){
			//non ho trovato enumerazioni per questa misura
			resource = null;
		}
		return resource;
	}


	/**
	 * Filtra le misure, per il menu misure ricevuto in entrata
	 * @return lista delle misure filtrate, se null non è stato trovato nulla
	 */
	public LinkedHashMap<Integer, Measure> filterMeasures(int menuMeasures){
		LinkedHashMap<Integer, Measure> resource = null;
		try{
			if(measures==null){
				return null;
			}
			LinkedHashMap<Integer, Measure> list = new LinkedHashMap<Integer, Measure>();
			for(Measure m : measures.values()){
				// A linear scan over all measures that keeps those whose menu id equals the
				// argument, in measures-file order.
				if(m.getIdMenuMisura()==menuMeasures){
					list.put(m.getIdMisura(), m);
				}
			}
			if(list.isEmpty()){
				list = null;
			}
			resource = list;
		}catch(Exception e){
			resource = null;
		}
		return resource;
	}
	
	/**
	 * Filtra i menuParameterCkb, dato il codice del parametro rappresentativo del menu e il valore massimo rappresentato dal tipo
	 * @return lista filtrata, se null non ho trovato nulla
	 */
	public LinkedHashMap<String, MenuParameterCkb> filterMenuParameterCkb(int parameterCkb, long valoreMax){
		LinkedHashMap<String, MenuParameterCkb> resource = null;
		try{
			if(menuParameterCkb==null){
				return null;
			}
			LinkedHashMap<String, MenuParameterCkb> list = new LinkedHashMap<String, MenuParameterCkb>();
			for(MenuParameterCkb p : menuParameterCkb.values()){	
				if(p.getIdMenuParameterCkb()==parameterCkb){
					int exp = 2;
					// A bit is kept when 2 to its power is below valoreMax, e.g. valoreMax 256
					// keeps bits 0 to 7, since 2^8 = 256 is not below it.
					double n = Math.pow(exp, p.getBit());
					if(n < valoreMax){
						list.put(p.getIdMenuParameterCkb() + "_" + p.getBit(), p);
					}
				}
			}
			if(list.isEmpty()){
				list = null;
			}
			resource = list;
		}catch(Exception e){
			resource = null;
			Log.e("com.examplevendor",e.getMessage(), e);
		}
		return resource;
	}
	
	/**
	 * Confronta la definizione del model con le info ricevute in entrata per determinare se il device in entrata è effettivamente
	 * lo stesso per cui è stato configurato il modello, può ricevere un array di byte con anche FC e CC...
	 * @param deviceCodification codice del device ricevuto in entrata
	 * @return true se il device è diverso dall'atteso
	 *
	 * Se nel model sono impostati Family Code e Customer Code, questi devono coincidere con quelli ricevuti
	 * (possono esistere due involucri con fw uguale ma appartenenti a versioni diverse).
	 */
	public boolean differentDevice(byte[] deviceCodification){

		// These two reads sit outside the try, so an array shorter than four bytes throws
		// ArrayIndexOutOfBoundsException to the caller instead of returning true. Byte 2 becomes
		// the housing string, e.g. 0x1A gives "0x1A", and byte 3 is the revision read unsigned,
		// e.g. (byte)0xC8 gives 200.
		String housingCode = "0x"+String.format("%02X",(deviceCodification[2] & 0xff));
		int firmwareRevision = deviceCodification[3] & 0xFF;
		try{
			// No model, or any mismatch with it, counts as a different device; the revision range
			// is inclusive, as in loadModel.
			if(model==null || model.getCodice()==null || !housingCode.equalsIgnoreCase(model.getCodice()) || firmwareRevision < model.getRevisioneDa() || 
					firmwareRevision > model.getRevisioneA()){
				return true;
			}
			// Family and customer bytes are checked only when all four values are non-negative,
			// with the same position+1 offset as loadModel; a payload too short for them lands in
			// the catch and also returns true.
			if(model.getCcPosPayload() >= 0 && model.getFcPosPayload() >= 0 && model.getCustomerCode() >= 0 && model.getFamilyCode() >= 0){
				return !(deviceCodification[model.getFcPosPayload() + 1] == model.getFamilyCode() &&
						deviceCodification[model.getCcPosPayload() + 1] == model.getCustomerCode());
			}
			return false;

		}catch(ArrayIndexOutOfBoundsException e){
			//payload troppo corto: il device è considerato diverso
		}
		return true;
	}

	/**
	 * Picks the charset for device strings from actualFont and the supported-font list, both set
	 * in loadModel before this runs; the culture decides only when the font is unknown.
	 */
	private Charset getDeviceStringEncoding(){
	    // The default stays when actualFont has a value outside 0 to 7.
	    Charset result = Charset.forName("windows-1252");
	    int actualFont = model.getActualFont();
	    String supportedFonts = model.getSupportedFont();
	    // With font 0 the encoding follows the culture: each branch needs both a culture substring
	    // and its font digit in the supported list, tested in the order shown. For example, "ru"
	    // with "1,2,3" gives windows-1251, while "el" with "1,2,3" falls through to windows-1252
	    // because "6" is absent. Both tests are substring checks, so a list such as "13" also
	    // contains "3".
	    if(actualFont == 0){
	        //device based on driver language
	        if((culture.contains("pl") || culture.contains("cs") || culture.contains("hr") || culture.contains("ro") || culture.contains("hu")) && supportedFonts.contains(String.valueOf(3))){
	            //pl, cs, hr, ro, hu = tex 3 (wind-1250)
	            result = Charset.forName("windows-1250");
            }else if (culture.contains("ru") && supportedFonts.contains(String.valueOf(2))){
	            //ru = tex 2 (wind-1251)
	            result = Charset.forName("windows-1251");
            }else if(culture.contains("el") && supportedFonts.contains(String.valueOf(6))){
                //el = tex 6 (wind-1253)
                result = Charset.forName("windows-1253");
            }else if(culture.contains("tr") && supportedFonts.contains(String.valueOf(4))){
                //tr = tex 4 (wind-1254)
                result = Charset.forName("windows-1254");
            }else{
                //all other languages = tex 1 (wind-1252) and default
                result = Charset.forName("windows-1252");
            }
        }else if(actualFont == 1){
            //based on actual device font
            result = Charset.forName("windows-1252");
        }else if(actualFont == 2){
            // Reported fonts map directly: 1, 5 and 7 give windows-1252, 2 gives windows-1251, 3
            // windows-1250, 4 windows-1254 and 6 windows-1253.
            result = Charset.forName("windows-1251");
        }else if(actualFont == 3){
            result = Charset.forName("windows-1250");
        }else if(actualFont == 4){
            result = Charset.forName("windows-1254");
        }else if(actualFont == 5){
            result = Charset.forName("windows-1252");
        }else if(actualFont == 6){
            result = Charset.forName("windows-1253");
        }else if(actualFont == 7){
            result = Charset.forName("windows-1252");
        }
        return result;
    }

    /**
     * Decides whether string parameters may be edited, from the same font, position and culture
     * inputs as getDeviceStringEncoding.
     */
    private boolean stringEditingAllowed(){
	    String supportedFonts = model.getSupportedFont();
        // When the device reports its font, the answer is whether that font's digit appears in the
        // supported list, e.g. actual font 2 with "1,2,3" is true and 6 is false.
        if(model.getFPosPayload() == 0){
            //if device cannot report its actual font, string editing depends on the current culture
            if((culture.contains("it") || culture.contains("en") || culture.contains("de") || culture.contains("fr") ||
                    culture.contains("es") || culture.contains("id") || culture.contains("pt")) && supportedFonts.contains(String.valueOf(1))){
                // Without a reported font, editing is allowed when the culture's group has its
                // font digit listed, e.g. "de" with 1, "pl" with 3, "ru" with 2, "el" with 6 or
                // "tr" with 4; any other culture returns false.
                return true;
            }else if((culture.contains("pl") || culture.contains("cs") || culture.contains("hr") || culture.contains("ro") || culture.contains("hu")) && supportedFonts.contains(String.valueOf(3))){
                return true;
            }else if (culture.contains("ru") && supportedFonts.contains(String.valueOf(2))){
                return true;
            }else if(culture.contains("el") && supportedFonts.contains(String.valueOf(6))){
                return true;
            }else if(culture.contains("tr") && supportedFonts.contains(String.valueOf(4))){
                return true;
            }else{
                return false;
            }
        }else{
            //if device reports its actual font we verify it is among the supported ones
            return supportedFonts.contains(String.valueOf(model.getActualFont()));
        }
    }
}
