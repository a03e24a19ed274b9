// Stand-in for the host: requests pushed to a computer's agent, left for it in server.home/agent-requests/<computer>/, written from the module's calls.
package com.adventnet.sym.server.agent.request;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class AgentRequestHandler {
    private static final AgentRequestHandler INSTANCE = new AgentRequestHandler();
    /** Server parameter (table SyMParameter) that switches on pushing requests to agents. */
    private static final String NIO_PARAM = "NIO_ENABLED";
    private final AtomicLong sequence = new AtomicLong();

    public static AgentRequestHandler getInstance() {
        return INSTANCE;
    }

    /** Whether requests may be pushed to agents: the server parameter NIO_ENABLED is "true". */
    public boolean isNIOEnabled() throws Exception {
        return Boolean.parseBoolean(SyMUtil.getSyMParameter(NIO_PARAM));
    }

    /**
     * Leaves the request (its type and properties; a DataObject as its JSON) for the computer's
     * agent and answers true. A computer without an installed agent cannot be reached: SyMException.
     * The last argument (whether to wait for the agent's answer) has no effect, as no agent answers
     * this host.
     */
    public boolean sendRequest(Long computerId, int requestType, Properties requestProps, boolean waitForResponse) throws SyMException {
        try {
            if (!SoMUtil.getInstance().isAgentInstalled(computerId)) {
                throw new SyMException("The agent of computer " + computerId + " cannot be reached");
            }
            JSONObject request = new JSONObject();
            request.put("requestType", requestType);
            JSONObject props = new JSONObject();
            for (Map.Entry<Object, Object> entry : requestProps.entrySet()) {
                Object value = entry.getValue();
                props.put(entry.getKey().toString(), value instanceof DataObject
                        ? new JSONObject(Do2JsonConverter.getJsonString((DataObject) value)) : value);
            }
            request.put("properties", props);
            String file = "agent-requests" + File.separator + computerId + File.separator
                    + System.currentTimeMillis() + "-" + sequence.incrementAndGet() + "-" + requestType + ".json";
            ApiFactory.getFileAccessAPI().writeFile(file, request.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (SyMException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SyMException("Cannot send request " + requestType + " to computer " + computerId, ex);
        }
    }
}
