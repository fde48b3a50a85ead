package com.adventnet.passtrix.server;

import com.adventnet.authentication.web.SecurityCheckServlet;
import com.adventnet.client.view.web.ViewDispatcherServlet;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.ProductUtil;
import com.adventnet.passtrix.client.PassTrixUrlRewriteFilter;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.sshd.PMPSession;
import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;
import com.maverick.sshd.SshCommandServer;

import java.io.File;
import java.nio.file.Paths;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.jsp.jsp.Agent_jsp;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * Starts the web server (filter, helper download page, views, sign-in and the files of
 * webapps/&lt;home&gt;) and the SSH command service on 127.0.0.1.
 */
public class PassTrixServer {

    /** Static files are served without the no-store cache headers. */
    private static final String EXCLUDE = ".*\\.(css|js|gif|png|jpg|ico|cab)";

    public static void main(String[] args) throws Exception {
        // Sets the JVM property only when it is absent, so a server.dir given at launch wins over
        // the working directory.
        if (System.getProperty("server.dir") == null) {
            System.setProperty("server.dir", System.getProperty("user.dir"));
        }
        Tomcat tomcat = startWebServer(Integer.parseInt(PasstrixliteUtil.getSystemProperty("http.port", "7272")));
        String serverDir = PasstrixliteUtil.getSystemProperty("server.dir");
        SshCommandServer.start("127.0.0.1", Integer.parseInt(PasstrixliteUtil.getSystemProperty("ssh.port", "6622")),
                Paths.get(serverDir, "conf", "ssh_host_key"), PassTrixServer::isValidSshLogin, PMPSession::new);
        // Blocks the main thread until Tomcat's server receives its shutdown command.
        tomcat.getServer().await();
    }

    public static Tomcat startWebServer(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(PasstrixliteUtil.getSystemProperty("server.dir"), "work").getAbsolutePath());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        File webRoot = new File(PasstrixliteUtil.getSystemProperty("server.dir"), "webapps" + File.separator + ProductUtil.getHomeDirectory());
        // Creates the web root if needed so the context's docBase exists.
        webRoot.mkdirs();
        Context ctx = tomcat.addContext("", webRoot.getAbsolutePath());
        // Lets the webapp load the application's own classes, such as the servlets registered
        // below.
        ctx.setParentClassLoader(PassTrixServer.class.getClassLoader());
        ctx.addServletContainerInitializer(new JasperInitializer(), null);

        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName("PassTrixUrlRewriteFilter");
        filterDef.setFilter(new PassTrixUrlRewriteFilter());
        filterDef.addInitParameter("exclude", EXCLUDE);
        ctx.addFilterDef(filterDef);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("PassTrixUrlRewriteFilter");
        filterMap.addURLPattern("/*");
        ctx.addFilterMap(filterMap);

        Tomcat.addServlet(ctx, "default", new DefaultServlet());
        // Mapping "/" makes the default servlet the fallback for any path no other mapping claims,
        // serving files from the web root.
        ctx.addServletMappingDecoded("/", "default");
        Tomcat.addServlet(ctx, "Agent", new Agent_jsp());
        ctx.addServletMappingDecoded("/jsp/Agent.jsp", "Agent");
        Tomcat.addServlet(ctx, "views", new ViewDispatcherServlet());
        ctx.addServletMappingDecoded("*.cc", "views");
        Tomcat.addServlet(ctx, "signIn", new SecurityCheckServlet());
        ctx.addServletMappingDecoded("/j_security_check", "signIn");
        tomcat.start();
        return tomcat;
    }

    /** SSH logins are checked like web sign-ins; in MSP mode a login may be "organization/user". */
    public static boolean isValidSshLogin(String loginName, String password) {
        // Example: in MSP mode "acme/alice" checks alice in organization acme, and an unknown
        // organization fails the login; "alice", or a name with more than one slash, is checked
        // whole in organization 1.
        String[] orgInfo = loginName.split("/");
        if (MSPUtil.isMSPEnabled && orgInfo.length == 2) {
            Long orgId = OrganizationUtil.getOrgnID(orgInfo[0]);
            return orgId != null && SecurityCheckServlet.isValidLogin(orgInfo[1], password, orgId);
        }
        return SecurityCheckServlet.isValidLogin(loginName, password, 1L);
    }
}
