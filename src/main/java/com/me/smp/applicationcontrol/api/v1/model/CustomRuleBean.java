/*
 * Holds the attributes of a custom application rule: file and product names with version bounds,
 * owner, description, SHA-256 hash, vendor, a verification flag and signing-certificate details.
 * It can also render these attributes as a JSON object. Instances are filled from individual
 * values, from a database Row, or through setters. fetchAsJSON builds the JSON once and then keeps
 * returning that same object, so setters called after the first fetchAsJSON do not change its
 * output.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.logging.Logger;

import org.json.JSONObject;

public class CustomRuleBean {

	private String fileName;
	private String minFileVersion;
	private String maxFileVersion;
	private String productName;
	private String minProductVersion;
	private String maxProductVersion;
	private String fileOwner;
	private String fileDescription;
	private String sha256Hash;
	private String vendorName;
	private Integer isVerified;
	private String issuerCommonName;
	private String subjectCommonName;
	private String serialNumber;
	private String counterIssuerCommonName;
	private String counterSubjectCommonName;
	private String counterSerialNumber;
	private String companyName;
	private String fileVersion;
	private String productVersion;

	@JsonIgnore private JSONObject jsonObject;

	/**
	 * Leaves every rule field null, so setters must fill them before the first fetchAsJSON call,
	 * since the JSON is built from whatever the fields hold at that moment.
	 */
	public CustomRuleBean()	{
		jsonObject = null;
	}
	/**
	 * The parameter order does not follow the field order: serialNumber comes before
	 * subjectCommonName, and counterSerialNumber before counterSubjectCommonName, so callers
	 * passing positional strings must match this list exactly.
	 */
	public CustomRuleBean(String fileName, String fileVersion, String productName, String productVersion,
						  String fileOwner, String fileDescription, String sha256Hash, String vendorName,
						  Integer isVerified, String issuerCommonName, String serialNumber,
						  String subjectCommonName, String counterIssuerCommonName,
						  String counterSerialNumber, String counterSubjectCommonName, String companyName) {
		this.fileName = fileName;
		this.fileVersion = fileVersion;
		this.productName = productName;
		this.productVersion = productVersion;
		this.fileOwner = fileOwner;
		this.fileDescription = fileDescription;
		this.sha256Hash = sha256Hash;
		this.vendorName = vendorName;
		this.isVerified = isVerified;
		this.issuerCommonName = issuerCommonName;
		this.serialNumber = serialNumber;
		this.subjectCommonName = subjectCommonName;
		this.counterIssuerCommonName = counterIssuerCommonName;
		this.counterSerialNumber = counterSerialNumber;
		this.counterSubjectCommonName = counterSubjectCommonName;
		this.companyName = companyName;

		// The version bounds have no parameters here and start as empty strings rather than null,
		// so fetchAsJSON writes them as empty-string keys instead of leaving them out.
		this.minFileVersion = "";
		this.maxFileVersion = "";
		this.minProductVersion = "";
		this.maxProductVersion = "";
	}

	/**
	 * Copies columns by name from a persistence Row and casts each value directly, so a column
	 * holding another type raises ClassCastException. fileVersion and productVersion are not read
	 * here and stay null, whereas the value constructor sets them but leaves the min/max bounds
	 * empty.
	 */
	public CustomRuleBean(Row customRuleRow) {
		this.fileName = (String) customRuleRow.get("FILE_NAME");
		this.minFileVersion = (String) customRuleRow.get("MIN_FILE_VERSION");
		this.maxFileVersion = (String) customRuleRow.get("MAX_FILE_VERSION");
		this.productName = (String) customRuleRow.get("PRODUCT_NAME");
		this.minProductVersion = (String) customRuleRow.get("MIN_PRODUCT_VERSION");
		this.maxProductVersion = (String) customRuleRow.get("MAX_PRODUCT_VERSION");
		this.fileOwner = (String) customRuleRow.get("FILE_OWNER");
		this.fileDescription = (String) customRuleRow.get("FILE_DESCRIPTION");
		this.sha256Hash = (String) customRuleRow.get("SHA256_HASH");
		this.vendorName = (String) customRuleRow.get("VENDOR_NAME");
		this.isVerified = (Integer) customRuleRow.get("IS_VERIFIED");
		this.issuerCommonName = (String) customRuleRow.get("ISSUER_COMMON_NAME");
		this.subjectCommonName = (String) customRuleRow.get("SUBJECT_COMMON_NAME");
		this.serialNumber = (String) customRuleRow.get("SERIAL_NUMBER");
		this.counterIssuerCommonName = (String) customRuleRow.get("COUNTER_ISSUER_COMMON_NAME");
		this.counterSubjectCommonName = (String) customRuleRow.get("COUNTER_SUBJECT_COMMON_NAME");
		this.counterSerialNumber = (String) customRuleRow.get("COUNTER_SERIAL_NUMBER");
		this.companyName = (String) customRuleRow.get("COMPANY_NAME");
	}


	/**
	 * Returns the cached JSON if already built; otherwise builds it from the current fields. With
	 * org.json, putting a null value removes the key, so null fields are absent from the result
	 * rather than present as null.
	 */
	public JSONObject fetchAsJSON() {
		if (jsonObject == null) {
			try  {
				// Assigned to the field before it is filled, so if a put throws, the exception is
				// logged and the object built so far is returned and reused by every later call.
				jsonObject = new JSONObject();

				// Several JSON keys differ from the field names: minFileVersion becomes
				// fileMinVersion, fileDescription becomes description, and
				// counterSubjectCommonName becomes counterSubjectName. companyName, fileVersion
				// and productVersion are never written.
				jsonObject.put("vendorName", this.vendorName);
				jsonObject.put("fileName", this.fileName);
				jsonObject.put("fileMinVersion", this.minFileVersion);
				jsonObject.put("fileMaxVersion", this.maxFileVersion);
				jsonObject.put("productName", this.productName);
				jsonObject.put("productMinVersion", this.minProductVersion);
				jsonObject.put("productMaxVersion", this.maxProductVersion);
				jsonObject.put("fileOwner", this.fileOwner);
				jsonObject.put("description", this.fileDescription);
				jsonObject.put("sha256Hash", this.sha256Hash);
				jsonObject.put("isVerified", this.isVerified);
				jsonObject.put("issuerCommonName", this.issuerCommonName);
				jsonObject.put("subjectCommonName", this.subjectCommonName);
				jsonObject.put("serialNumber", this.serialNumber);
				jsonObject.put("counterIssuerCommonName", this.counterIssuerCommonName);
				jsonObject.put("counterSubjectName", this.counterSubjectCommonName);
				jsonObject.put("counterSerialNumber", this.counterSerialNumber);
			} catch (Exception ex) {
				SyMLogger.error(Logger.getLogger("AppCtrlLogger"), AppProductBean.class.getName(), "fetchAsJSON", "Exception while setting JSON Object from bean::AppProductBean", ex);
			}
		}
		return jsonObject;
	}

	/**
	 * fileVersion and productVersion are set only by the value constructor or by these setters,
	 * and neither appears in fetchAsJSON output.
	 */
	public String getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMinFileVersion() {
		return minFileVersion;
	}

	public void setMinFileVersion(String minFileVersion) {
		this.minFileVersion = minFileVersion;
	}

	public String getMaxFileVersion() {
		return maxFileVersion;
	}

	public void setMaxFileVersion(String maxFileVersion) {
		this.maxFileVersion = maxFileVersion;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getMinProductVersion() {
		return minProductVersion;
	}

	public void setMinProductVersion(String minProductVersion) {
		this.minProductVersion = minProductVersion;
	}

	public String getMaxProductVersion() {
		return maxProductVersion;
	}

	public void setMaxProductVersion(String maxProductVersion) {
		this.maxProductVersion = maxProductVersion;
	}

	public String getFileOwner() {
		return fileOwner;
	}

	public void setFileOwner(String fileOwner) {
		this.fileOwner = fileOwner;
	}

	public String getFileDescription() {
		return fileDescription;
	}

	public void setFileDescription(String fileDescription) {
		this.fileDescription = fileDescription;
	}

	public String getSha256Hash() {
		return sha256Hash;
	}

	public void setSha256Hash(String sha256Hash) {
		this.sha256Hash = sha256Hash;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	/**
	 * Integer flag copied from the IS_VERIFIED column or passed in; it is written to JSON as
	 * isVerified unchanged, and left out when null.
	 */
	public Integer getIsVerified() {
		return isVerified;
	}

	public void setIsVerified(Integer isVerified) {
		this.isVerified = isVerified;
	}

	public String getIssuerCommonName() {
		return issuerCommonName;
	}

	public void setIssuerCommonName(String issuerCommonName) {
		this.issuerCommonName = issuerCommonName;
	}

	public String getSubjectCommonName() {
		return subjectCommonName;
	}

	public void setSubjectCommonName(String subjectCommonName) {
		this.subjectCommonName = subjectCommonName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getCounterIssuerCommonName() {
		return counterIssuerCommonName;
	}

	public void setCounterIssuerCommonName(String counterIssuerCommonName) {
		this.counterIssuerCommonName = counterIssuerCommonName;
	}

	public String getCounterSubjectCommonName() {
		return counterSubjectCommonName;
	}

	public void setCounterSubjectCommonName(String counterSubjectCommonName) {
		this.counterSubjectCommonName = counterSubjectCommonName;
	}

	public String getCounterSerialNumber() {
		return counterSerialNumber;
	}

	public void setCounterSerialNumber(String counterSerialNumber) {
		this.counterSerialNumber = counterSerialNumber;
	}

	/**
	 * companyName is filled by both constructors but never written by fetchAsJSON, so this getter
	 * is the only way to read it.
	 */
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
}
