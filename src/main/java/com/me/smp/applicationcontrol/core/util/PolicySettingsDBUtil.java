/*
 * Reads and writes the settings template linked to an application-control policy: the template
 * row, its link to the policy in AppCtrlPolicyToSettingsRel, and the blocked-message and common
 * settings rows joined to it. Saving finds the template through the policy's link and either adds
 * a new template row or rewrites the existing one, then returns the template id.
 * mapPolicyToSetting stores the policy-to-template link, and deletion removes a template row by
 * id. Both lookups share one join query built by getPolicySettingsQuery and differ only in their
 * filter. The add, lookup, map and delete methods each catch and log their exceptions through
 * AppCtrlLogUtil. As a result, failures show up only as -1, an empty or null result, or data that
 * was never written.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PolicySettingsDBUtil {

	private static PolicySettingsDBUtil policySettingsDBUtil;
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
	private static String sourceClass = PolicySettingsDBUtil.class.getName();

	private PolicySettingsDBUtil() {

	}

	private static class SingletonClass {
		private static final PolicySettingsDBUtil INSTANCE = new PolicySettingsDBUtil();
	}

	public static PolicySettingsDBUtil getInstance() {
		return SingletonClass.INSTANCE;
	}

	/**
	 * The existing template is looked up by policyID rather than by a template id, so a policy
	 * with no link yet gets a new template row. When a link exists, every template column is
	 * overwritten from the map, including the creator and the creation time. A key missing from
	 * the map sets its column to null. The method returns -1 if any step throws.
	 */
	public Long addUpdateAppCtrlPolicySettingsTemplateData(final Map<String, Object> policySettingProperties, Long policyID) {
		String sourceMethod = "addUpdateAppCtrlPolicySettingsTemplateData";
		DataObject dataObject;
		Row policySettingTemplateRow;
		Long templateID = (long) -1;
		try {
			dataObject = getPolicySettingsDO(policyID);
			// Both branches end in the same update call below, with the new row added to the
			// looked-up object or the existing row marked as changed in it.
			if (dataObject.isEmpty()) {
				policySettingTemplateRow = new Row("AppCtrlPolicySettingsTemplate");
				policySettingTemplateRow.set("TEMPLATE_NAME", policySettingProperties.get("templateName"));
				policySettingTemplateRow.set("TEMPLATE_DESCRIPTION", policySettingProperties.get("templateDescription"));
				policySettingTemplateRow.set("CUSTOMER_ID", policySettingProperties.get("customerID"));
				policySettingTemplateRow.set("CREATED_BY", policySettingProperties.get("createdBy"));
				policySettingTemplateRow.set("MODIFIED_BY", policySettingProperties.get("modifiedBy"));
				policySettingTemplateRow.set("CREATION_TIME", policySettingProperties.get("policySettingCreatedTime"));
				policySettingTemplateRow.set("MODIFIED_TIME", policySettingProperties.get("policySettingModifiedTime"));
				dataObject.addRow(policySettingTemplateRow);
			} else {
				Row row = dataObject.getFirstRow("AppCtrlPolicySettingsTemplate");
				policySettingTemplateRow = dataObject.getFirstRow("AppCtrlPolicySettingsTemplate");
				policySettingTemplateRow.set("TEMPLATE_ID", row.get("TEMPLATE_ID"));
				policySettingTemplateRow.set("TEMPLATE_NAME", policySettingProperties.get("templateName"));
				policySettingTemplateRow.set("TEMPLATE_DESCRIPTION", policySettingProperties.get("templateDescription"));
				policySettingTemplateRow.set("CUSTOMER_ID", policySettingProperties.get("customerID"));
				policySettingTemplateRow.set("CREATED_BY", policySettingProperties.get("createdBy"));
				policySettingTemplateRow.set("MODIFIED_BY", policySettingProperties.get("modifiedBy"));
				policySettingTemplateRow.set("CREATION_TIME", policySettingProperties.get("policySettingCreatedTime"));
				policySettingTemplateRow.set("MODIFIED_TIME", policySettingProperties.get("policySettingModifiedTime"));
				dataObject.updateRow(policySettingTemplateRow);

			}
			// TEMPLATE_ID is read from the object that update returns, not from the local row, so
			// a newly added row's id comes back through this result.
			dataObject = SyMUtil.getPersistence().update(dataObject);
			templateID = (Long) dataObject.getRow("AppCtrlPolicySettingsTemplate").get("TEMPLATE_ID");
		} catch (Exception e) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while adding or Updating PolicySettings Template", new Object[]{sourceClass, sourceMethod}, e);
		}

		return templateID;
	}

	/**
	 * Filters by both template id and customer, so a template belonging to another customer gives
	 * an empty result. A null or -1 template id skips the query and returns the empty DataObject
	 * built first. If building that object throws, the result is null; if the query throws, the
	 * empty object is returned.
	 */
	public DataObject getPolicySettingsDO(final Long templateID, Long customerId) {
		String sourceMethod = "getPolicySettingsDO";
		DataObject policySettingsDO = null;
		try {
			policySettingsDO = SyMUtil.getPersistence().constructDataObject();
			if (templateID != null && templateID != -1) {
				SelectQuery selectQuery = getPolicySettingsQuery();
				Criteria criteria = new Criteria(Column.getColumn("AppCtrlPolicySettingsTemplate", "TEMPLATE_ID"), templateID, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("AppCtrlPolicySettingsTemplate", "CUSTOMER_ID"), customerId, 0));
				selectQuery.setCriteria(criteria);
				// Only these four tables' columns are selected, so ApplicationPolicyDetails rows
				// are used for joining but are not part of the result.
				selectQuery.addSelectColumn(new Column("AppCtrlPolicySettingsTemplate", "*"));
				selectQuery.addSelectColumn(new Column("AppCtrlPolicyToSettingsRel", "*"));
				selectQuery.addSelectColumn(new Column("BlockedMessageSettings", "*"));
				selectQuery.addSelectColumn(new Column("CommonPolicySettings", "*"));
				policySettingsDO = SyMUtil.getPersistence().get(selectQuery);
			}
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while getting Message Setting Details", new Object[]{sourceClass, sourceMethod}, ex);
		}

		return policySettingsDO;
	}

	/**
	 * Runs the same query as the two-argument overload but filters only by the policy id on the
	 * link table; addUpdateAppCtrlPolicySettingsTemplateData reads the first template row from
	 * this result. The null or -1 rule and the failure results are the same as in the overload.
	 */
	public DataObject getPolicySettingsDO(final Long policyID) {
		String sourceMethod = "getPolicySettingsDO";
		DataObject policySettingsDO = null;
		try {
			policySettingsDO = SyMUtil.getPersistence().constructDataObject();
			if (policyID != null && policyID != -1) {
				SelectQuery selectQuery = getPolicySettingsQuery();
				Criteria criteria = new Criteria(Column.getColumn("AppCtrlPolicyToSettingsRel", "APP_POLICY_ID"), policyID, 0);
				selectQuery.setCriteria(criteria);
				selectQuery.addSelectColumn(new Column("AppCtrlPolicySettingsTemplate", "*"));
				selectQuery.addSelectColumn(new Column("AppCtrlPolicyToSettingsRel", "*"));
				selectQuery.addSelectColumn(new Column("BlockedMessageSettings", "*"));
				selectQuery.addSelectColumn(new Column("CommonPolicySettings", "*"));
				policySettingsDO = SyMUtil.getPersistence().get(selectQuery);
			}
		} catch (Exception ex) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while getting Message Setting Details", new Object[]{sourceClass, sourceMethod}, ex);
		}
		return policySettingsDO;
	}

	/**
	 * Inserts a new link row on every call without checking for an existing link; a rejected
	 * insert is only logged.
	 */
	public void mapPolicyToSetting(final Long policyId, final Long templateId) {
		String sourceMethod = "mapPolicyToSetting";
		try {
			DataObject policyDO;
			policyDO = SyMUtil.getPersistence().constructDataObject();
			Row policyToSettingsRelRow = new Row("AppCtrlPolicyToSettingsRel");
			policyToSettingsRelRow.set("APP_POLICY_ID", policyId);
			policyToSettingsRelRow.set("TEMPLATE_ID", templateId);
			policyDO.addRow(policyToSettingsRelRow);
			SyMUtil.getPersistence().add(policyDO);
		} catch (Exception e) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while mapping policy to PolicySettings Template", new Object[]{sourceClass, sourceMethod}, e);
		}
	}

	/**
	 * Issues one delete against the template table alone, matching rows on TEMPLATE_ID.
	 */
	public void deletePolicySettingTemplateData(final Long templateID) {
		String sourceMethod = "deletePolicySettingTemplateData";
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("AppCtrlPolicySettingsTemplate");
			deleteQuery.setCriteria(new Criteria(new Column("AppCtrlPolicySettingsTemplate", "TEMPLATE_ID"), templateID, 0));
			SyMUtil.getPersistence().delete(deleteQuery);
		} catch (Exception e) {
			AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0} : {1} : Exception while mapping policy to PolicySettings Template", new Object[]{sourceClass, sourceMethod}, e);
		}
	}

	/**
	 * Starts from ApplicationPolicyDetails and chains to the link table, then the template, then
	 * the two settings tables, each joined on its shared id column. Callers add the filter and the
	 * select columns. The CommonPolicySettings join is given type 1 while the other three use type
	 * 2, so it is joined differently from the rest.
	 */
	private SelectQuery getPolicySettingsQuery() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationPolicyDetails"));
		selectQuery.addJoin(new Join("ApplicationPolicyDetails", "AppCtrlPolicyToSettingsRel", new String[]{"APP_POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
		selectQuery.addJoin(new Join("AppCtrlPolicyToSettingsRel", "AppCtrlPolicySettingsTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
		selectQuery.addJoin(new Join("AppCtrlPolicySettingsTemplate", "BlockedMessageSettings", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
		selectQuery.addJoin(new Join("AppCtrlPolicySettingsTemplate", "CommonPolicySettings", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 1));
		return selectQuery;
	}
}
