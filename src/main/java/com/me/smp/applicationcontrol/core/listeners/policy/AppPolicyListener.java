/*
 * Callbacks that AppPolicyHandler invokes when an app control policy is associated, modified or
 * de-associated.
 */
package com.me.smp.applicationcontrol.core.listeners.policy;

public interface AppPolicyListener {

    void associateAppCtrlPolicy(AppPolicyEvent appPolicyEvent);
    void modifyAppCtrlPolicy(AppPolicyEvent appPolicyEvent);
    void deAssociateAppCtrlPolicy(AppPolicyEvent appPolicyEvent);

}
