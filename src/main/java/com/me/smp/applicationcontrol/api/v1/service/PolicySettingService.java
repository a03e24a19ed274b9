/*
 * Manages the settings template of an application-control policy: a template row plus a
 * blocked-message row and a common-settings row, all tied together by the template ID.
 * addOrUpdatePolicySettings saves the template first so that its ID can be stamped on both child
 * settings, then regenerates the settings JSON file. deletePolicySetting removes the template data
 * and then that file. isPolicySettingsModified compares a submitted bean against the stored rows,
 * and getPolicySettingsDetails builds a bean back from them. One shared instance is reached
 * through getInstance.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.smp.applicationcontrol.api.v1.model.ACPCommonSettingsBean;
import com.me.smp.applicationcontrol.api.v1.model.MessageSettingBean;
import com.me.smp.applicationcontrol.api.v1.model.PolicySettingBean;
import com.me.smp.applicationcontrol.core.filehandling.AppCtrlCollnFileHandling;
import com.me.smp.applicationcontrol.core.policysettings.CommonSettingImpl;
import com.me.smp.applicationcontrol.core.policysettings.MessageSettingsImpl;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;
import com.me.smp.applicationcontrol.core.util.PolicySettingsDBUtil;
import com.me.smp.common.collections.SMPMetaDataUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PolicySettingService {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = PolicySettingService.class.getName();

    private PolicySettingService(){
    }

    private static class SingletonClass {
        private static final PolicySettingService INSTANCE = new PolicySettingService();
    }

    public static PolicySettingService getInstance() {
        return SingletonClass.INSTANCE;
    }

    /**
     * Returns true when a bean is given and one of these holds: nothing is stored; no stored
     * message row matches both the content and the enabled flag; or no common row matches the
     * requestable flag. For example, a stored IS_APP_REQUESTABLE of 1 against a bean value of 0
     * finds no row and gives true. It returns false for a null bean, for a missing common table,
     * or on any exception.
     */
    public boolean isPolicySettingsModified(PolicySettingBean policySettingBean, Long policyID) {
        DataObject dataObject = PolicySettingsDBUtil.getInstance().getPolicySettingsDO(policyID);
        try {
            // With no stored settings at all, a submitted bean counts as a change.
            if (policySettingBean != null && dataObject.isEmpty()) {
                return true;
                // Message setting modification
            } else if (policySettingBean != null && dataObject.containsTable("BlockedMessageSettings")) {
                // The bean's message and common sub-beans must be non-null. Otherwise the
                // exception is caught below and the result is false.
                Integer isEnabled = policySettingBean.getMessageSettingBean().getIsEnabled();
                String message = policySettingBean.getMessageSettingBean().getBlockMsgContent();

                Criteria criteria = new Criteria(new Column("BlockedMessageSettings", "BLOCKED_MESSAGE_CONTENT"), message, 0);
                // The two criteria are joined with and, so a single row has to satisfy both of
                // them to count as unchanged.
                criteria = criteria.and(new Criteria(new Column("BlockedMessageSettings", "IS_ENABLED"), isEnabled, 0));

                Row row = dataObject.getRow("BlockedMessageSettings", criteria);
                if (row == null) {
                    return true;
                }
            }
            // Common setting modification
            if (policySettingBean == null || !dataObject.containsTable("CommonPolicySettings")) {
                return false;
            }

            Integer isAppRequestable = policySettingBean.getCommonSettingBean().getIsAppRequestable();

            Criteria criteria = new Criteria(new Column("CommonPolicySettings", "IS_APP_REQUESTABLE"), isAppRequestable, 0);
            Row row = dataObject.getRow("CommonPolicySettings", criteria);

            if (row != null) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            // The error is only logged, so the caller sees false, meaning not modified.
            appCtrlLogger.log(Level.SEVERE, String.format("%s :: Exception while checking if policy settings modified : PolicyID : %d", sourceClass, policyID), ex);
        }
        return false;
    }

    /**
     * When creating, the template gets the name "DefaultTemplate_" plus the policy ID (policy 7
     * gives "DefaultTemplate_7") and full creator fields. When modifying, only the modifier fields
     * change. isModify is unboxed, so it must not be null. Both sub-beans must be non-null because
     * each is stamped with the template ID.
     */
    public void addOrUpdatePolicySettings(PolicySettingBean policySettingBean, Long policyId, Boolean isModify, Long customerID, Long userID){
        Long currentTime = System.currentTimeMillis();
        if(isModify) {
            policySettingBean.setModifiedBy(userID);
            policySettingBean.setModifiedTime(currentTime);
        } else{
            policySettingBean.setTemplateName("DefaultTemplate_"+policyId);
            policySettingBean.setCustomerID(customerID);
            policySettingBean.setCreatedBy(userID);
            policySettingBean.setModifiedBy(userID);
            policySettingBean.setCreatedTime(currentTime);
            policySettingBean.setModifiedTime(currentTime);
        }

        HashMap<String, Object> policySettingProperty = new HashMap<>();
        // The template must be saved before the child settings, because its returned ID is the
        // foreign key written into both of them.
        Long templateId = PolicySettingsDBUtil.getInstance().addUpdateAppCtrlPolicySettingsTemplateData(policySettingBean.fetchMap(policySettingProperty), policyId);

        if(!isModify){
            // The policy-to-template mapping is only created on first save; an update reuses the
            // existing mapping.
            PolicySettingsDBUtil.getInstance().mapPolicyToSetting(policyId, templateId);
        }

        HashMap<String, Object> msgSettingProperty = new HashMap<>();
        MessageSettingBean messageSettingBean = policySettingBean.getMessageSettingBean();
        messageSettingBean.setTemplateID(templateId);
        MessageSettingsImpl.getInstance().addUpdateMessageSettingData(messageSettingBean.fetchMap(msgSettingProperty));

        HashMap<String, Object> commonSettingsProperty = new HashMap<>();
        ACPCommonSettingsBean commonSettingsBean = policySettingBean.getCommonSettingBean();
        commonSettingsBean.setTemplateID(templateId);
        CommonSettingImpl.getInstance().addUpdateCommonSettingData(commonSettingsBean.fetchMap(commonSettingsProperty));

        // The JSON file is generated last, so it is built after all three tables have been
        // written.
        AppCtrlCollnFileHandling.getInstance().generatePolicySettingJSON(templateId, customerID);
    }

    /**
     * Looks up the stored settings by policy ID and takes the template ID from the first template
     * row. It then deletes the template data and the settings file for that customer and template.
     * If nothing is stored it does nothing. Errors are logged and not rethrown.
     */
    public void deletePolicySetting(Long policyId, Long customerID) {
        String sourceMethod = "deletePolicySetting";
        DataObject dataObject = PolicySettingsDBUtil.getInstance().getPolicySettingsDO(policyId);
        if (!dataObject.isEmpty()) {
            try {
                Row row = dataObject.getFirstRow("AppCtrlPolicySettingsTemplate");
                Long templateId = Long.valueOf(row.get("TEMPLATE_ID").toString());
                PolicySettingsDBUtil.getInstance().deletePolicySettingTemplateData(templateId);
                // The file is removed only after the database delete succeeds; if that delete
                // throws, the file is left in place.
                deletePolicySettingFile(customerID, templateId);
            }catch (Exception e){
                AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}::{1}::Exception while deleting policy setting", new Object[]{sourceClass, sourceMethod}, e);
            }
        }
    }

    /**
     * The file path comes from the customer and template IDs. The existence check means a missing
     * file is not treated as an error.
     */
    public void deletePolicySettingFile(Long customerId, Long templateId) {
        String sourceMethod = "deletePolicySettingFile";
        try {
            String policySettingFile = SMPMetaDataUtil.getInstance().getJsonPathForPolicySettings(customerId, templateId);
            if(ApiFactory.getFileAccessAPI().isFileExists(policySettingFile)){
                ApiFactory.getFileAccessAPI().deleteFile(policySettingFile);
            }
        } catch (Exception e) {
            appCtrlLogger.log(Level.SEVERE, String.format("%s : %s :: Exception while deleting policy setting file", sourceClass, sourceMethod), e);
        }
    }

    /**
     * Always returns a bean, which is left empty when no settings are stored for that template and
     * customer. Only DataAccessException is caught. A missing common or template row, or a null
     * column, throws a NullPointerException that reaches the caller. A DataAccessException instead
     * returns a bean that may be only partly filled.
     */
    public PolicySettingBean getPolicySettingsDetails(Long customerID, Long templateId){
        String sourceMethod = "getPolicySettingsDetails";
        PolicySettingBean policySettingBean = new PolicySettingBean();
        DataObject policySettingDO = PolicySettingsDBUtil.getInstance().getPolicySettingsDO(templateId, customerID);
        try{
            if(!policySettingDO.isEmpty()) {
                //message settings
                Criteria msgSettingCriteria = new Criteria(new Column("BlockedMessageSettings", "IS_ENABLED"), Integer.valueOf(1), 0);
                Row msgSettingRow = policySettingDO.getRow("BlockedMessageSettings", msgSettingCriteria);
                if (msgSettingRow != null) {
                    MessageSettingBean msgSettingBean = new MessageSettingBean();
                    msgSettingBean.setMessageID(Long.parseLong(msgSettingRow.get("CUSTOM_MSG_ID").toString()));
                    msgSettingBean.setTemplateID(Long.parseLong(msgSettingRow.get("TEMPLATE_ID").toString()));
                    msgSettingBean.setBlockMsgContent(msgSettingRow.get("BLOCKED_MESSAGE_CONTENT").toString());
                    policySettingBean.setMessageSettingBean(msgSettingBean);
                }

                //common settings
                Row commonSettingsRow = policySettingDO.getFirstRow("CommonPolicySettings");
                ACPCommonSettingsBean commonSettingsBean = new ACPCommonSettingsBean();

                commonSettingsBean.setCommonSettingsID(Long.parseLong(commonSettingsRow.get("COM_SET_ID").toString()));
                commonSettingsBean.setTemplateID(Long.parseLong(commonSettingsRow.get("TEMPLATE_ID").toString()));
                commonSettingsBean.setIsAppRequestable(Integer.parseInt(commonSettingsRow.get("IS_APP_REQUESTABLE").toString()));
                policySettingBean.setCommonSettingBean(commonSettingsBean);

                Row settingRow = policySettingDO.getFirstRow("AppCtrlPolicySettingsTemplate");
                policySettingBean.setTemplateID(Long.parseLong(settingRow.get("TEMPLATE_ID").toString()));
                policySettingBean.setTemplateName(settingRow.get("TEMPLATE_NAME").toString());
                // A null TEMPLATE_DESCRIPTION fails here, because toString is called on it
                // directly.
                policySettingBean.setTemplateDescription(settingRow.get("TEMPLATE_DESCRIPTION").toString());
                policySettingBean.setCreatedBy(Long.parseLong(settingRow.get("CREATED_BY").toString()));
                policySettingBean.setCustomerID(Long.parseLong(settingRow.get("CUSTOMER_ID").toString()));
                policySettingBean.setModifiedBy(Long.parseLong(settingRow.get("MODIFIED_BY").toString()));
                policySettingBean.setCreatedTime(Long.parseLong(settingRow.get("CREATION_TIME").toString()));
                policySettingBean.setModifiedTime(Long.parseLong(settingRow.get("MODIFIED_TIME").toString()));
            }
        } catch(DataAccessException e){
            appCtrlLogger.log(Level.SEVERE, String.format("%s : %s :: Exception while getting template Id : ", sourceClass, sourceMethod), e);
        }
        return policySettingBean;
    }
}
