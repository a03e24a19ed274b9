/*
 * Plain data holder for an application that was elevated, or requested for elevation, on a
 * resource. It stores database ids linking resource, product, vendor, hash and executable, plus
 * file, product, signer and request details. It has no behaviour beyond getters and setters, and
 * every field starts null because there is no constructor or initializer.
 */
package com.me.smp.applicationcontrol.api.v1.model;

public class ElevatedAppDataBean {

	/**
	 * Ten Long ids. Compound names such as prodVenID and hashExeProVenID are kept as they stand
	 * and are read and written only through the matching accessors below.
	 */
	private Long resourceID;
	private Long productID;
	private Long vendorID;
	private Long fileHashID;
	private Long executableID;
	private Long prodVenID;
	private Long exeProVenID;
	private Long hashExeProVenID;
	private Long resExeMapID;
	private Long userID;

	private String fileName;
	/**
	 * The underscore carries into the accessor names getSha256_Hash and setSha256_Hash, so
	 * bean-based mapping such as Jackson sees this property as sha256_Hash.
	 */
	private String sha256_Hash;
	private String vendorName;
	private String productName;
	private String parentExeName;
	/**
	 * An Integer rather than a boolean, so null, 0, 1 or any other value can be stored; no check
	 * is made here.
	 */
	private Integer isVerified;
	private String serialNumber;
	private String productVersion;
	private String filePath;

	private String fileVersion;

	private String fileOwner;

	private String fileDescription;

	private String companyName;

	/**
	 * Request details: a free-text reason and a Long time value, both null until set.
	 */
	private String requestedReason;

	private Long requestedTime;

	/**
	 * The counter-signer fields sit apart from issuerCommonName and subjectCommonName, which
	 * follow them; each field has its own accessor pair.
	 */
	private String counterIssuerCommonName;

	private String counterSubjectCommonName;

	private String counterSerialNumber;
	private String issuerCommonName;
	private String subjectCommonName;

	public Long getResourceID() {
		return resourceID;
	}

	public void setResourceID(Long resourceID) {
		this.resourceID = resourceID;
	}

	/**
	 * Declared to return Object although the field and setter use Long, so callers needing a Long
	 * must cast the result.
	 */
	public Object getProductID() {
		return productID;
	}

	public void setProductID(Long productID) {
		this.productID = productID;
	}

	public Long getVendorID() {
		return vendorID;
	}

	public void setVendorID(Long vendorID) {
		this.vendorID = vendorID;
	}

	public Long getFileHashID() {
		return fileHashID;
	}

	public void setFileHashID(Long fileHashID) {
		this.fileHashID = fileHashID;
	}

	public Long getExecutableID() {
		return executableID;
	}

	public void setExecutableID(Long executableID) {
		this.executableID = executableID;
	}

	public Long getResExeMapID() {
		return resExeMapID;
	}

	public void setResExeMapID(Long resExeMapID) {
		this.resExeMapID = resExeMapID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Returns the hash string as stored; neither this getter nor the setter checks its format or
	 * length.
	 */
	public String getSha256_Hash() {
		return sha256_Hash;
	}

	public void setSha256_Hash(String sha256_Hash) {
		this.sha256_Hash = sha256_Hash;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getParentExeName() {
		return parentExeName;
	}

	public void setParentExeName(String parentExeName) {
		this.parentExeName = parentExeName;
	}

	public Integer getIsVerified() {
		return isVerified;
	}

	public void setIsVerified(Integer isVerified) {
		this.isVerified = isVerified;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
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

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getRequestedReason() {
		return requestedReason;
	}

	public void setRequestedReason(String requestedReason) {
		this.requestedReason = requestedReason;
	}

	public Long getRequestedTime() {
		return requestedTime;
	}

	public void setRequestedTime(Long requestedTime) {
		this.requestedTime = requestedTime;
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

	public String getIssuerCommonName() {
		return issuerCommonName;
	}

	public void setIssuerCommonName(String issuerCommonName) {
		this.issuerCommonName = issuerCommonName;
	}

	/**
	 * userID is set only through this setter; nothing in the class derives it from the other ids.
	 */
	public Long getUserID() {
		return userID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public Long getProdVenID() {
		return prodVenID;
	}

	public void setProdVenID(Long prodVenID) {
		this.prodVenID = prodVenID;
	}

	/**
	 * Like getProductID, this returns Object for a Long field, so a cast is needed to use the
	 * value as a number.
	 */
	public Object getExeProVenID() {
		return exeProVenID;
	}

	public void setExeProVenID(Long exeProVenID) {
		this.exeProVenID = exeProVenID;
	}

	public Long getHashExeProVenID() {
		return hashExeProVenID;
	}

	public void setHashExeProVenID(Long hashExeProVenID) {
		this.hashExeProVenID = hashExeProVenID;
	}

	/**
	 * subjectCommonName is declared next to issuerCommonName, but its accessors come last, after
	 * the id accessors.
	 */
	public String getSubjectCommonName() {
		return subjectCommonName;
	}

	public void setSubjectCommonName(String subjectCommonName) {
		this.subjectCommonName = subjectCommonName;
	}
}
