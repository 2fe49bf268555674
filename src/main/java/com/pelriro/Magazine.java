/*
 * Holds one catalog entry's fields. Most accessors are plain, but a few setters parse their input:
 * setIsMultiProduct turns a string into a Boolean, setState derives a state from a tag and the
 * product identifier, setNode keeps the part before the first comma, and splitProducts fills
 * multiProducts from a JSON array. Download progress is an int that matches the NO_DOWNLOADED,
 * IN_PROGRESS and DOWNLOADED constants. setState reads productIdentifier, so it sees the intended
 * identifier only after setProductIdentifier has run.
 */
package com.pelriro;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Magazine {
	
	private static String TAG = "es.itbook.pelriro.Magazine";

	/**
	 * Values for descarga_completada; ListAdapterCatalog treats IN_PROGRESS as a running download
	 * and blocks clicks on it.
	 */
	public final static int NO_DOWNLOADED = 0;
	public final static int IN_PROGRESS 	= 1;
	public final static int DOWNLOADED 		= 2;

	private static final String STATE_GRATIS = "gratis";
	private static final String STATE_NODO = "nodo";
	private static final String STATE_PAPEL = "papel";
	private static final String STATE_REGALO = "regalo";

	private String ide = "";
	private String title = "";
	private String url = "";
	private String imageUrl = "";
	private ArrayList<String> categorie = new ArrayList<String>();
	private String numberDescription = "";
	private String productIdentifier = "";
	private String editionDate = "";
	private boolean extendedInfo = false;
	private String infoExtended = "";
	private String downloadPortada = "";
	private String fichaPais = "";
	private String tag = "";
	private Boolean isMultiProduct = false;
	private String password = "";
	private Boolean purchased = false;
	/**
	 * No default, so it stays null until set; ListAdapterCatalog treats null as an entry with no
	 * price.
	 */
	private String price;
	private Boolean enabled = false;
	private String state = "";
	private String node = "";

	private String[] multiProducts;

	private String namePDF;

	private boolean hasCover = false;
	private boolean isDownloaded = false;
	
	private String pathOnDevice = "";
	
	public long queueId;
	
	/**
	 * Starts at 0, which matches NO_DOWNLOADED.
	 */
	private int descarga_completada = 0;

	public String getIde() {
		return ide;
	}

	public void setIde(String ide) {
		this.ide = ide;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public ArrayList<String> getCategorie() {
		return categorie;
	}

	public void setCategorie(ArrayList<String> categorie) {
		this.categorie = categorie;
	}

	public String getNumberDescription() {
		return numberDescription;
	}

	public void setNumberDescription(String numberDescription) {
		this.numberDescription = numberDescription;
	}

	public String getProductIdentifier() {
		return productIdentifier;
	}

	public void setProductIdentifier(String productIdentifier) {
		this.productIdentifier = productIdentifier;
	}

	public String getEditionDate() {
		return editionDate;
	}

	public void setEditionDate(String editionDate) {
		this.editionDate = editionDate;
	}

	public boolean isExtendedInfo() {
		return extendedInfo;
	}

	public void setExtendedInfo(boolean extendedInfo) {
		this.extendedInfo = extendedInfo;
	}

	public String getInfoExtended() {
		return infoExtended;
	}

	public void setInfoExtended(String infoExtended) {
		this.infoExtended = infoExtended;
	}

	public String getDownloadPortada() {
		return downloadPortada;
	}

	public void setDownloadPortada(String downloadPortada) {
		this.downloadPortada = downloadPortada;
	}

	public String getFichaPais() {
		return fichaPais;
	}

	public void setFichaPais(String fichaPais) {
		this.fichaPais = fichaPais;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Boolean getIsMultiProduct() {
		return isMultiProduct;
	}

	/**
	 * Only the exact string "false" gives false; anything else, including "False", gives true, and
	 * null throws NullPointerException.
	 */
	public void setIsMultiProduct(String multiProduct) {
		if (multiProduct.equals("false"))
			isMultiProduct = false;
		else
			isMultiProduct = true;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Boolean getPurchased() {
		return purchased;
	}

	public void setPurchased(Boolean purchased) {
		this.purchased = purchased;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) { this.price = price;}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getState() {
		return state;
	}

	/**
	 * papel is checked before regalo, so a tag containing both gives papel. With neither, and a
	 * product identifier that is set, state keeps its previous value.
	 */
	public void setState(String tag) {
		//If tag contains a specific state use it, otherwise gratis when there is no product identifier
		if (tag.contains(STATE_PAPEL)) {
			state = STATE_PAPEL;
		} else if (tag.contains(STATE_REGALO)) {
			state = STATE_REGALO;
		} else if (productIdentifier.equals("") || productIdentifier.equals(null)) {
			state = STATE_GRATIS;
		}

	}

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		// Keeps the text before the first comma, so "12,34" gives "12", and a value starting with
		// a comma leaves the node empty.
		if (node.contains(",")) {
			this.node = node.substring(0, node.indexOf(","));
		} else {
			this.node = node;
		}

	}

	public String[] getMultiProducts() {
		return multiProducts;
	}

	/**
	 * Puts the identifier ending in ".100" at index 0 and the rest from index 1 in order, all
	 * lower-cased. The array grows by one when an entry would overflow it, so without a .100 entry
	 * slot 0 stays null and the array is one longer than the input: [a.100, b, c] gives [a.100, b,
	 * c], while [b, c] gives [null, b, c].
	 */
	public void splitProducts(String productsJson) {

		try {
			JSONArray jsonArray = new JSONArray(productsJson);
			multiProducts = new String[jsonArray.length()];
			int next = 1;

			for (int j = 0; j < jsonArray.length(); j++) {
				JSONObject jsonobject = jsonArray.getJSONObject(j);

				if (jsonobject.getString("productIdentifier").endsWith(".100")) {
					multiProducts[0] = jsonobject.getString("productIdentifier").toLowerCase();
				} else {
					if (next == multiProducts.length) {
						multiProducts = Arrays.copyOf(multiProducts, next + 1);
					}
					multiProducts[next++] = jsonobject.getString("productIdentifier").toLowerCase();
				}
			}
		} catch (JSONException e) {
			// A JSON error is printed and swallowed. multiProducts is left partly filled, or
			// untouched if the array itself fails to parse.
			e.printStackTrace();
		}

	}

	public String getNamePDF() {
		return namePDF;
	}

	public void setNamePDF(String namePDF) {
		this.namePDF = namePDF;
	}

	public boolean hasCover() {
		return hasCover;
	}

	public void setHasCover(boolean downloadJPG) {
		this.hasCover = downloadJPG;
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}
	
	public void setDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}
	
	public String getPathOnDevice() {
		return pathOnDevice;
	}
	
	public void setPathOnDevice(String pathOnDevice) {
		this.pathOnDevice = pathOnDevice;
	}
	
	public int getDescarga_completada() {
		return descarga_completada;
	}
	
	public void setDescarga_completada(int completado) {
		this.descarga_completada = completado;
	}


}
