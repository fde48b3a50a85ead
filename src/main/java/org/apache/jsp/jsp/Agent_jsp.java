/*
 * A servlet page that serves PMPClient.cab as a download when the AUTOLOGONHELPER setting is on.
 * The file is read from the product's home directory under the server's webapps folder and
 * streamed to the client; otherwise only template whitespace and a script tag are buffered. Before
 * that it stores the PERSONALIZE choice in the session. It also resolves a stylesheet path through
 * several fallbacks, possibly storing it as the css.path system property, and computes slave-mode
 * button attributes. The container calls _jspService once per request on a shared instance.
 */
package org.apache.jsp.jsp;

import com.adventnet.client.themes.web.ThemesAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.ProductUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.PMPSecurityUtil;
import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("unchecked")
public final class Agent_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * One factory per class; it hands out and takes back the PageContext used in each request.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Maps included fragments to the last-modified values the container compares when deciding
   * whether the page is stale.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  static {
    _jspx_dependants = new java.util.LinkedHashMap<java.lang.String,java.lang.Long>(2);
    _jspx_dependants.put("/jsp/PassTrixInclude.jspf", Long.valueOf(1795437405580L));
    _jspx_dependants.put("/components/jsp/CommonIncludes.jspf", Long.valueOf(1764175034000L));
  }

  /**
   * Package and class imports reported to the runtime through getPackageImports and
   * getClassImports.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    _jspx_imports_packages = new java.util.LinkedHashSet<java.lang.String>(35);
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_packages.add("java.io");
    _jspx_imports_packages.add("com.adventnet.clientcomponents");
    _jspx_imports_packages.add("com.adventnet.clientframework");
    _jspx_imports_packages.add("com.adventnet.client.action.web");
    _jspx_imports_packages.add("java.util");
    _jspx_imports_packages.add("java.text");
    _jspx_imports_packages.add("com.adventnet.client.util");
    _jspx_imports_packages.add("com.adventnet.passtrix");
    _jspx_imports_packages.add("com.adventnet.passtrix.remote.utils");
    _jspx_imports_packages.add("com.adventnet.passtrix.utils");
    _jspx_imports_packages.add("com.adventnet.passtrix.ed");
    _jspx_imports_packages.add("com.adventnet.passtrix.client.util");
    _jspx_imports_packages.add("com.adventnet.persistence");
    _jspx_imports_packages.add("com.adventnet.ds.query");
    _jspx_imports_packages.add("com.adventnet.passtrix.edition");
    _jspx_imports_packages.add("com.adventnet.passtrix.resourcetype");
    _jspx_imports_packages.add("com.adventnet.passtrix.role.RoleConstants");
    _jspx_imports_packages.add("com.adventnet.passtrix.role");
    _jspx_imports_packages.add("com.adventnet.passtrix.role.constants");
    _jspx_imports_packages.add("com.adventnet.passtrix.role.Roles");
    _jspx_imports_packages.add("com.adventnet.passtrix.role.util");
    _jspx_imports_packages.add("com.adventnet.passtrix.security");
    _jspx_imports_packages.add("com.adventnet.passtrix.organization");
    _jspx_imports_classes = new java.util.LinkedHashSet<java.lang.String>(23);
    _jspx_imports_classes.add("com.adventnet.passtrix.ProductUtil");
    _jspx_imports_classes.add("com.adventnet.client.view.web.ViewContext");
    _jspx_imports_classes.add("com.adventnet.client.util.web.WebClientUtil");
    _jspx_imports_classes.add("com.adventnet.client.util.web.WebConstants");
    _jspx_imports_classes.add("com.adventnet.client.themes.web.ThemesAPI");
    _jspx_imports_classes.add("com.adventnet.client.view.web.WebViewAPI");
    _jspx_imports_classes.add("com.adventnet.iam.xss.IAMEncoder");
    _jspx_imports_classes.add("org.apache.commons.lang3.StringUtils");
    _jspx_imports_classes.add("com.adventnet.passtrix.I18NUserUtil");
    _jspx_imports_classes.add("com.adventnet.passtrix.role.Roles.FeatureRole");
    _jspx_imports_classes.add("com.adventnet.passtrix.agent.AgentUtil");
    _jspx_imports_classes.add("com.adventnet.passtrix.security.PMPSecurityUtil");
    _jspx_imports_classes.add("com.adventnet.passtrix.agent.AgentResourceOperationHandler");
    _jspx_imports_classes.add("com.adventnet.passtrix.agent.AgentPasswordResetServlet");
    _jspx_imports_classes.add("com.adventnet.passtrix.discovery.AMPConnector");
    _jspx_imports_classes.add("com.manageengine.passtrix.framework.persistence.PasstrixliteUtil");
    _jspx_imports_classes.add("com.manageengine.passtrix.framework.factory.PasstrixAPIFactory");
  }

  /**
   * Both fields are built lazily and shared across request threads; volatile makes the
   * double-checked locking below publish fully built objects.
   */
  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  public java.util.Set<java.lang.String> getPackageImports() {
    return _jspx_imports_packages;
  }

  public java.util.Set<java.lang.String> getClassImports() {
    return _jspx_imports_classes;
  }

  public javax.el.ExpressionFactory _jsp_getExpressionFactory() {
    // The second null test inside the lock stops two threads that both saw null from building the
    // factory twice.
    if (_el_expressionfactory == null) {
      synchronized (this) {
        if (_el_expressionfactory == null) {
          _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        }
      }
    }
    return _el_expressionfactory;
  }

  public org.apache.tomcat.InstanceManager _jsp_getInstanceManager() {
    if (_jsp_instancemanager == null) {
      synchronized (this) {
        if (_jsp_instancemanager == null) {
          _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
        }
      }
    }
    return _jsp_instancemanager;
  }

  public void _jspInit() {
  }

  public void _jspDestroy() {
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    // Error dispatches skip the method filter, so an error page can render for a request of any
    // method.
    if (!javax.servlet.DispatcherType.ERROR.equals(request.getDispatcherType())) {
      final java.lang.String _jspx_method = request.getMethod();
      // OPTIONS is answered with just the Allow header and an empty body.
      if ("OPTIONS".equals(_jspx_method)) {
        response.setHeader("Allow","GET, HEAD, POST, OPTIONS");
        return;
      }
      // For example, PUT or DELETE gets 405 with the same Allow list.
      if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method)) {
        response.setHeader("Allow","GET, HEAD, POST, OPTIONS");
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET, POST or HEAD. Jasper also permits OPTIONS");
        return;
      }
    }

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // Set before the page context exists; the download branch replaces it with octet-stream.
      response.setContentType("application/download; charset=utf-8");
      
      // Arguments are: no error page URL, a session required, an 8192-byte buffer, and autoflush
      // on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
                        null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // Template text sits in the 8 KB page buffer rather than going straight to the client, which
      // leaves the download branch free to take the raw output stream.
      out.write("<!-- $Id$ -->\n\n\n\n");
      out.write("<!--$Id$-->\n");
      out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n");
 
	// VIEW_CTX must already be a request attribute. If it is absent, the next call throws a
	// NullPointerException, which the page-exception path below handles.
	ViewContext myVc = (ViewContext)request.getAttribute("VIEW_CTX"); 
	myVc.getUniqueId();
	String themeDir = ThemesAPI.getThemeDirForRequest(request);
	myVc.getReferenceId();
	// Only the exact strings "TRUE" and "FALSE" change the session; any other value, or none,
	// leaves PERSONALIZE as it was.
	if (request.getParameter("PERSONALIZE") != null && (request.getParameter("PERSONALIZE")).equals("TRUE"))
	{
		session.setAttribute("PERSONALIZE","TRUE");
	}
	if (request.getParameter("PERSONALIZE") != null && (request.getParameter("PERSONALIZE")).equals("FALSE"))
	{
		session.setAttribute("PERSONALIZE","FALSE");
	}

      out.write('\n');
      out.write("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n<script type=\"text/javascript\" nonce=\"");
      // The per-request nonce lets this inline script run under a nonce-based content security
      // policy.
      out.print( PMPSecurityUtil.getNonceValue(request) );
      out.write("\">\n    loadScript('/javascript/ES6General.js'); //NO I18N\n    loadScript('/javascript/EventHandler.js'); //NO I18N\n</script>\n");
      PasstrixliteUtil.getUserName(request);
      String csspath="";
  		{
  	  		  csspath=PasstrixliteUtil.getSystemProperty("css.path"); //NO I18N
  		}
  	 
  		//Override the css path if the value is not set properly
  		if(csspath==null || csspath.trim().equals("") || csspath.trim().equals("null")) //NO I18N
  		{
  			csspath = "" + (String) request.getAttribute("THEME_DIR");
  		}
  		if(csspath==null || csspath.trim().equals("") || csspath.trim().equals("null")) //NO I18N
  		{
  			csspath = "" + (String) PasstrixliteUtil.getSessionDataTypeAttribute(request,"THEME_DIR");
  		} 	 
      // When the property is unset or holds "null", the path just resolved is stored as css.path for
      // later requests to read directly.
      if(PasstrixliteUtil.getSystemProperty("css.path")== null || "null".equals(PasstrixliteUtil.getSystemProperty("css.path"))) //NO I18N
      {
   		  System.setProperty("css.path",csspath);//NO I18N
      }
  		// Re-read after the possible store, then run through the same two THEME_DIR fallbacks.
  		csspath=PasstrixliteUtil.getSystemProperty("css.path");
   		if(csspath==null || csspath.trim().equals("") || csspath.trim().equals("null")) //NO I18N
   		{
   			csspath = "" + (String) request.getAttribute("THEME_DIR");
   		}
  		if(csspath==null || csspath.trim().equals("") || csspath.trim().equals("null")) { //NO I18N
      		csspath = "" + (String) PasstrixliteUtil.getSessionDataTypeAttribute(request, "THEME_DIR"); //NO I18N
      }
  		// themeDir is replaced with the session THEME_DIR, encoded for use inside an HTML
  		// attribute.
  		themeDir=""+PasstrixliteUtil.encodeHTMLAttribute((String) PasstrixliteUtil.getSessionDataTypeAttribute(request, "THEME_DIR")); //NO I18N
  		// Keeps the unencoded path before the next line encodes csspath for HTML attributes.
  		final String withOutEncodecsspath = csspath;
  		csspath = PasstrixliteUtil.encodeHTMLAttribute(csspath);      
  		String submitType = "submit";
      String slaveTitle = "";
      String submitClass = "save_btn";
      String nextClass = "next_spl";
      // On a slave server, including an MSSQL slave, the buttons become plain "button" types with
      // disabled styling and a tooltip carrying the localized message.
      if (ClientUtil.isSlave() || ClientUtil.isMSSQLSlave)
      {
          submitType = "button";//NO I18N
          slaveTitle = " pam-data-mouseover=\"Tip('"+I18NUserUtil.getMsg("java.GeneralTransformer.Slave_is_not_permitted_to")+"',this)\" pam-data-mouseout=\"UnTip(this)\"";//NO I18N
          submitClass = "save_btn_disabled"; //NO I18N
          nextClass = "nextd_spl"; //NO I18N
      }
      PMPSecurityUtil.getNonceValue(request);

      out.write('\n');
 // The download runs only when this product setting is on; otherwise the response carries just the
 // buffered template text.
 boolean isAutoLogonEnabled = PMPUtils.isSettingEnabled("AUTOLOGONHELPER");//No I18N
 if(isAutoLogonEnabled){
 		int BUF_LEN = 4096;
 	    byte bufr[] = new byte[BUF_LEN];
 	    int c = 0;
     // Resolves to <server.dir>/webapps/<home directory>/PMPClient.cab.
     String fileName = PasstrixliteUtil.getSystemProperty("server.dir")+File.separator+"webapps"+File.separator+ProductUtil.getHomeDirectory()+File.separator+"PMPClient.cab";//No I18N             
   	//set the headers of the response
   	response.setContentType("application/octet-stream;charset=utf-8");//No I18N
   	// Cache-Control max-age=0 and Content-Disposition make the browser save PMPClient.cab rather
   	// than show it or reuse a cached copy.
   	response.setHeader("Pragma", "public");//No I18N
   	response.setHeader("Cache-Control", "max-age=0");//No I18N
   	response.setHeader("Content-Disposition", "attachment; filename=PMPClient.cab");//No I18N
   	File f = new File(fileName);
       // The length header is taken from the file size before any byte is sent.
       int fileLength = (int)f.length();
       response.setContentLength(fileLength);
       BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f), BUF_LEN);//No I18N
       try {
       ServletOutputStream outs = response.getOutputStream();
       // Copies in 4096-byte chunks until read returns -1; a 10000-byte file goes out as 4096,
       // 4096 and 1808 bytes.
       while ((c = bis.read(bufr, 0, BUF_LEN)) != -1) {
         outs.write(bufr, 0, c);
       }
       outs.flush();
       // The client stream is flushed and closed before the file stream is closed, which also
       // happens when a write fails.
       outs.close();
       } finally {
       bis.close();
       }
     		}
      out.write("\n  \n");
    } catch (java.lang.Throwable t) {
      // SkipPageException is swallowed on purpose; every other error is routed to page error
      // handling.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // If the response is already committed, the buffered text is flushed; otherwise it is
        // discarded so the error output starts clean.
        if (out != null && out.getBufferSize() != 0) {
          try {
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (java.io.IOException e) {}
        }
        // The page context forwards to the configured error handling; if it was never created, the
        // error is wrapped in a ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every path and returns the page context to the factory, including on error.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
