package com.me.smp.applicationcontrol.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.server.factory.ConfigAPIFactory;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.smp.applicationcontrol.core.AppCtrlConfigHandler;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Adapter from ConfigAPIFactory to AppCtrlConfigHandler. Every handler failure is logged.
 * constructSingleConfigProps then rethrows it; every other method still returns Properties, so
 * their callers see failure only through the returned values.
 */
public class AppCtrlConfigImplement implements ConfigAPIFactory{

    private Logger logger = Logger.getLogger("AppCtrlLogger");
    private String sourceClass = AppCtrlConfigImplement.class.getName();

    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        // A handler failure is rethrown, so the caller never goes on without the properties.
        Properties configProps=new Properties();
        try {
            configProps = AppCtrlConfigHandler.getInstance().constructSingleConfigProps(collnObject,action,loginId);
        }
        catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while constructSingleConfigProps of AppCtrl config properties for collection creation::", e);
            throw e;
        }

        return configProps;
    }

    @Override
    public Properties persistCollection(Properties collnProps) {
        try {
            // If the handler throws, empty properties are returned.
            collnProps = AppCtrlConfigHandler.getInstance().persistCollection(collnProps);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while persistCollection of AppCtrl config properties for collection creation::" + collnProps, e);
            return new Properties();
        }
        return collnProps;
    }

    @Override
    public Properties persistModifiedCollection(Properties configProps) {
        try {
            // On failure the caller gets back empty properties.
            configProps = AppCtrlConfigHandler.getInstance().persistModifiedCollection(configProps);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while persistModifiedCollection of AppCtrl config properties for collection creation::" + configProps, e);
            return new Properties();
        }
        return configProps;
    }

    @Override
    public Properties deleteCollection(Long collnId) {
        // Stays empty when the delete fails, so the caller gets no collection properties back.
        Properties collnProps = new Properties();
        try {
            collnProps = AppCtrlConfigHandler.getInstance().deleteCollection(collnId);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while deleteCollection of AppCtrl config properties for collection ::" + collnId, e);
        }
        return collnProps;
    }

    @Override
    public Properties deployCollection(Properties configProps) {
        try {
            // A deploy failure returns empty properties, so the caller can tell it apart from
            // a deploy that returned its input.
            configProps = AppCtrlConfigHandler.getInstance().deployCollection(configProps);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while deployCollection of AppCtrl config properties for collection creation::" + configProps, e);
            return new Properties();
        }
        return configProps;
    }

    @Override
    public Properties persistAndDeployCollection(Properties collnProps) {
        try {
            // On failure empty properties are returned. Persist and deploy happen in one handler call, so
            // this cannot tell which step failed.
            collnProps = AppCtrlConfigHandler.getInstance().persistAndDeployCollection(collnProps);
        }
        catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass, "invokeAppCtrlTaskExecutor", "Exception while persistAndDeployCollection of AppCtrl config properties for collection creation::"+collnProps, e);
            return new Properties();
        }
        return  collnProps;
    }

    @Override
    public Properties persistAndDeployModifiedCollection(Properties collnProps) {
        try{
            collnProps = AppCtrlConfigHandler.getInstance().persistAndDeployModifiedCollection(collnProps);
        }
        catch (Exception e){
            SyMLogger.error(logger,sourceClass,"invokeAppCtrlTaskExecutor","Exception while persistAndDeployModifiedCollection of AppCtrl config properties for collection creation::" +collnProps,e);
            return new Properties();
        }
        return collnProps;

    }

}
