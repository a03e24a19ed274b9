// Stand-in for the host: the launcher. It does the host's part and no more: the database, the
// module's lifecycle, the web server with the report views, the queue workers and the scheduler.
package host;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.core.DCProvider;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.customer.CustomerHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.smp.applicationcontrol.api.v1.controller.AppCtrlConfigImplement;
import com.me.smp.applicationcontrol.api.v1.controller.AppCtrlInternalController;
import com.me.smp.applicationcontrol.core.ACPInternalListenerDP;
import com.me.smp.applicationcontrol.core.ACPSomListenerDataProcessor;
import com.me.smp.applicationcontrol.core.AppCtrlDataProcessor;
import com.me.smp.applicationcontrol.core.AppCtrlServlet;
import com.me.smp.applicationcontrol.core.AppCtrlCustomMetadataConfHandler;
import com.me.smp.applicationcontrol.core.AppCtrlStatusDataProcessor;
import com.me.smp.applicationcontrol.core.integration.AppCtrlAddonHandler;
import com.me.smp.applicationcontrol.core.service.ACPCGDeploymentService;
import com.me.smp.applicationcontrol.core.service.AppCtrlSpecificQueryProvider;
import com.me.smp.applicationcontrol.onpremise.AppCtrlOPServiceHandler;
import com.me.smp.common.util.SMPCtrlRequestUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class HostServer {
    private static final Logger LOGGER = Logger.getLogger("HostServer");
    static final String TEMPLATE = "conf/ApplicationControl/PrePopulation/windows-blocklist-storeapp-appgroup-template.xml";
    private Server jetty;
    private final ScheduledExecutorService daily = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) throws Exception {
        HostServer host = new HostServer();
        host.start(Integer.getInteger("port", 8080));
        host.jetty.join();
    }

    /** Starts the host and the module; answers the port the web server listens on. */
    public int start(int port) throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Paths.get("server-home").toAbsolutePath().toString());
        }
        if (System.getProperty("db.url") == null) {
            System.setProperty("db.url", "jdbc:h2:file:" + Paths.get(System.getProperty("server.home"), "db", "host").toAbsolutePath());
        }
        openDatabase();
        startModule();
        startWebServer(port);
        startQueueWorkers();
        startScheduler();
        // The port is read back from the connector, so a start with port 0 answers the free port
        // Jetty chose rather than 0.
        return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    /** Step 1: the DDL of host and module, the host's own rows, and this start's uptime record. */
    private void openDatabase() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            for (String ddl : new String[]{"host-schema.sql", "host-data.sql", "appctrl-schema.sql", "appctrl-data.sql"}) {
                for (String sql : resource(ddl).split(";")) {
                    if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                        stmt.execute(sql);
                    }
                }
            }
            // Only an empty CustomerInfo gets the default customer, so a restart over the same H2
            // file keeps the rows of earlier runs, while the uptime row below is added on every
            // start.
            try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM CustomerInfo")) {
                rs.next();
                if (rs.getInt(1) == 0) {
                    CustomerHandler.getInstance().addCustomer("Default Customer");
                }
            }
            stmt.executeUpdate("INSERT INTO DCServerUptimeHistory DEFAULT VALUES");
        }
        if (DMUserHandler.getUserID("DC-SYSTEM-USER") == null) {
            UserListenerHandler.getInstance().addUser("DC-SYSTEM-USER", Arrays.asList("All_Managed_Computer"));
        }
        if (DMUserHandler.getUserID("admin") == null) {
            // the host's own roles; the module's AppCtrl_* roles come with its licence (AppCtrlLicenseUtil)
            UserListenerHandler.getInstance().addUser("admin", Arrays.asList("All_Managed_Computer", "Common_Write", "Settings_Admin"));
        }
        Path template = Paths.get(System.getProperty("server.home"), TEMPLATE);
        if (!Files.exists(template)) {
            Files.createDirectories(template.getParent());
            try (InputStream in = HostServer.class.getClassLoader().getResourceAsStream(TEMPLATE)) {
                Files.copy(in, template);
            }
        }
    }

    /** Step 2: the module, as the host runs a module, with the module's hooks registered where the host asks them. */
    private void startModule() throws Exception {
        DCApiFactoryProvider.registerConfigAPI("APP_CONTROL", new AppCtrlConfigImplement());
        DCApiFactoryProvider.registerConfigAPI("APP_CONTROL_DISCOVERY_REMEDIATION", new AppCtrlConfigImplement());
        DCApiFactoryProvider.registerAppCtrlAPI(new AppCtrlInternalController());
        DCApiFactoryProvider.registerCGDeployments("ApplicationControl", ACPCGDeploymentService.getInstance());
        DCApiFactoryProvider.registerAddonQueryProvider("ApplicationControl", new AppCtrlSpecificQueryProvider());
        DCApiFactoryProvider.registerApplicationMetadata("ApplicationControl", new AppCtrlCustomMetadataConfHandler());
        SoMHandler.getInstance().addFreeAddOnsComputerListener(AppCtrlAddonHandler.getInstance());
        AppCtrlOPServiceHandler module = new AppCtrlOPServiceHandler();
        module.synchronousCreate(null);
        module.synchronousStart();
        module.asynchronousStart();
    }

    /** Step 3: Jersey at /api/1.0/*, the agent servlet at /appctrl; requests run as admin of the default customer. */
    private void startWebServer(int port) throws Exception {
        ResourceConfig api = new ResourceConfig(JerseyControllerLoader.getInstance().getControllerClasses(DCProvider.DCAPI));
        api.register(JacksonFeature.class);
        api.register(DCAPIExceptionMapper.class);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(new FilterHolder(new RequestContextFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder apiHolder = new ServletHolder(new ServletContainer(api));
        // uploads (multipart/form-data) are read part by part through SecurityRequestWrapper.getMultipartParameter
        apiHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(apiHolder, "/api/1.0/*");
        context.addServlet(new ServletHolder(new AppCtrlServlet()), "/appctrl");
        context.addServlet(new ServletHolder(new ViewServlet()), "/views/*");
        context.addServlet(new ServletHolder(new ViewServlet()), "/dashboard/*");
        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        jetty.addConnector(connector);
        jetty.setHandler(context);
        jetty.start();
    }

    /** Step 4: one worker per queue, each with its processor. */
    private void startQueueWorkers() {
        DCQueueHandler.setProcessor("appctrl-scan-data", new AppCtrlDataProcessor());
        DCQueueHandler.setProcessor("appctrl-request-access", new AppCtrlDataProcessor());
        DCQueueHandler.setProcessor("appctrl-policy-status", new AppCtrlStatusDataProcessor());
        DCQueueHandler.setProcessor("acp-internal-listener-queue", new ACPInternalListenerDP());
        DCQueueHandler.setProcessor("acp-som-listener-queue", new ACPSomListenerDataProcessor());
    }

    /** Step 5: the module's schedules run once a day; SchedulerAPI.runSchedule runs one on demand. */
    private void startScheduler() {
        // The first pass comes one day after start, not at start; the schedules run one after
        // another on the single thread, and a failing one is logged without stopping the rest.
        daily.scheduleAtFixedRate(() -> {
            for (String name : SchedulerAPI.getInstance().getScheduleNames()) {
                try {
                    SchedulerAPI.getInstance().runSchedule(name);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Schedule " + name + " failed", ex);
                }
            }
        }, 1, 1, TimeUnit.DAYS);
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = HostServer.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Every request runs as the admin user of the default customer, handed on as the host's SecurityRequestWrapper. */
    static class RequestContextFilter implements Filter {
        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            // The customer and login are fixed constants, so every request gets the same context
            // whoever sends it; the finally clears it so the Jetty thread carries none into its
            // next request.
            AuthUtilAccessAPI.setRequestContext(AuthUtilAccessAPI.DEFAULT_CUSTOMER_ID, AuthUtilAccessAPI.DEFAULT_LOGIN_NAME);
            try {
                // the signed-in user is the request's principal (SecurityContext.getUserPrincipal)
                DCUser user = SMPCtrlRequestUtil.getInstance().getUser(null);
                chain.doFilter(new SecurityRequestWrapper((HttpServletRequest) request) {
                    @Override
                    public Principal getUserPrincipal() {
                        return user;
                    }

                    @Override
                    public boolean isUserInRole(String role) {
                        return user.isUserInRole(role);
                    }
                }, response);
            } finally {
                AuthUtilAccessAPI.clearRequestContext();
            }
        }
    }

    /** A DCAPIException is answered with its HTTP status and error code. */
    public static class DCAPIExceptionMapper implements ExceptionMapper<DCAPIException> {
        @Override
        public Response toResponse(DCAPIException ex) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error_code", ex.getErrorCode());
            body.put("error_description", ex.getMessage());
            return Response.status(ex.getStatus()).entity(body).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
    }
}
