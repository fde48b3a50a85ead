/*
 * Guards every request before the URL rewrite rules run, acting on session state, headers and the
 * organization chosen for the login pages. doFilter first works out the user principal, taking the
 * session's "principal" attribute when the container has none, and hands a wrapped request
 * downstream so later code sees that user. It then logs off requests that carry a live SSO cookie
 * but no user, ends polls with 204, and enforces a per-organization idle timeout through
 * Authenticator. After that it adds security and cache headers, redirects to the captcha page
 * after repeated failed attempts, and settles the session's ORGNAME. The ORGNAME comes from a
 * request parameter, the org hint cookie or the MSP default. The only static state,
 * hostAddressSet, is filled once and then shared by every request.
 */
package com.adventnet.passtrix.client;

import com.adventnet.authentication.lm.Authenticator;
import com.adventnet.client.view.web.StateParserGenerator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.CDNServerUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPCaptchaUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.MSPWebClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.integrations.ads.ADSFConnector;
import com.adventnet.passtrix.integrations.ads.ADSIntegrationUtil;
import com.adventnet.passtrix.notification.enums.PushNotificationCategory;
import com.adventnet.passtrix.notification.enums.PushNotificationType;
import com.adventnet.passtrix.notification.util.PushNotificationUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.server.util.ServerUtil;
import com.adventnet.passtrix.utils.ExternalIntegrationUtil;
import com.adventnet.persistence.Row;
import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;
import com.zoho.authentication.session.internal.UserSessionStore;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.Principal;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.tuckey.web.filters.urlrewrite.UrlRewriteFilter;

public class PassTrixUrlRewriteFilter extends UrlRewriteFilter {
	
	private static Logger out = Logger.getLogger(PassTrixUrlRewriteFilter.class.getName());

	/**
	 * Host names, canonical names and IP addresses of the integrated parent product, resolved from
	 * its HOST. It is static and filled only while empty, so it is resolved once and never
	 * refreshed. It is a concurrent set because parallel requests may fill it at the same moment.
	 */
	private static Set<String> hostAddressSet = ConcurrentHashMap.newKeySet();

	protected FilterConfig filterConfig = null;
	/**
	 * URI pattern from the "exclude" init parameter, passed to MSPWebClientUtil.isMatches.
	 * Matching URIs skip the orphaned-SSO check, the no-store cache headers and the MSP rewrite
	 * branch; the field is null when the parameter is absent.
	 */
	protected String exclude = null;
	
	/**
	 * Name of the cookie that remembers the last organization of a logged-in user, so anonymous
	 * login pages can restore it.
	 */
	private static final String ORG_HINT_COOKIE = "PMP_ORG_HINT";
	
	@Override
	public void destroy() {
		// References are cleared before the parent releases its rewrite configuration.
		filterConfig = null;
		exclude = null;
		super.destroy();
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		// The exclude pattern is read before super.init so it is set by the time the parent starts
		// serving requests.
		exclude                     = filterConfig.getInitParameter("exclude");
		super.init(filterConfig);
	}
	
	public void doFilter ( ServletRequest sRequest, ServletResponse sResponse, FilterChain chain ) throws IOException, ServletException
	{
		// The casts assume an HTTP container; a non-HTTP request fails here with
		// ClassCastException.
		HttpServletRequest hsRequest = (HttpServletRequest)sRequest;
		HttpServletResponse hsResponse = (HttpServletResponse)sResponse;

		String uri = hsRequest.getRequestURI();
		
		// The principal may be held only in the session; expose it on the request in that case
		Principal userPrincipal = resolveUserPrincipal(hsRequest);
		// The wrapper is built only when the container has no principal but the session does.
		// Downstream code such as PersistenceHandler.getUserId and the chain receives
		// wrappedRequest, while the session-attribute helpers keep the raw hsRequest.
		final HttpServletRequest wrappedRequest = (hsRequest.getUserPrincipal() == null && userPrincipal != null)
				? new PrincipalAwareRequestWrapper(hsRequest, userPrincipal)
				: hsRequest;
		// getSession(false) avoids creating a session for anonymous requests, so this is null when
		// none exists.
		final HttpSession existingSession = hsRequest.getSession(false);

		// A live SSO cookie without an authenticated user means the SSO login lost its session;
		// log the user off so a fresh login can take place.
		if (userPrincipal == null && !MSPWebClientUtil.isMatches(exclude, uri)) {
			// This runs before any header is written, so the logoff redirect carries none of the
			// security or cache headers set further down.
			String orphanedSsoId = getLiveSsoIdFromCookie(hsRequest);
			if (orphanedSsoId != null) {
				logOffOrphanedSsoLogin(hsRequest, hsResponse, orphanedSsoId, existingSession);
				return;
			}
		}

		// The JSESSIONIDSSO session attribute keys Authenticator's per-login logout flag and last
		// access time. With no session or attribute it is null, and the whole timeout block below
		// is skipped.
		String jSessionIdSso = existingSession != null ? (String) existingSession.getAttribute("JSESSIONIDSSO") : null;

		// Poll URIs, ending in "/t" or starting with "/dwr/call/plainpoll", get an empty 204 when
		// there is no user or the logout flag is already set. Example: "/x/t" with no principal
		// returns 204 and the chain is never called. Authenticated polls continue.
		if (isTerminalPollRequest(uri)) {
			boolean logoutTriggeredForPoll = false;
			if (jSessionIdSso != null) {
				Boolean logoutTriggered = Authenticator.getSessionLogoutTriggered(jSessionIdSso);
				logoutTriggeredForPoll = logoutTriggered != null && logoutTriggered;
			}
			if (userPrincipal == null || logoutTriggeredForPoll) {
				hsResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return;
			}
		}

		// Remember the org of a logged-in user so it can be restored on the login pages.
		if (userPrincipal != null) {
			// The hint cookie is reissued on every authenticated request that has a valid org, so
			// its one-hour life counts from the user's last request.
			String currentOrg = (String) PasstrixliteUtil.getSessionDataTypeAttribute(hsRequest, "ORGNAME");
			if (currentOrg != null && !currentOrg.trim().isEmpty()
					&& OrganizationUtil.isValidOrgUrlName(currentOrg)) {
				setOrgHintCookie(hsRequest, hsResponse, currentOrg);
			}
		}

		// On the ROServer the login page is redirected to the app server.
		boolean isROServer = ClientUtil.isROServer;
		// The redirect applies only while the system property server.redirect.disabled is "false",
		// its default. If redirectToAppServer returns false, processing continues as usual.
		if (isROServer && "/login/login.jsp".contains(uri) && "false".equals(PasstrixliteUtil.getSystemProperty("server.redirect.disabled", "false"))) {
			boolean isRedirected = ServerUtil.redirectToAppServer(hsRequest, hsResponse);
			if (isRedirected) return;
		}
		// The logout flag is read before the skip check, but it is used only inside it. A null
		// flag counts as not yet triggered; once the flag is true, nothing in this block runs
		// again.
		if (jSessionIdSso != null) {
			Boolean logoutTriggered = Authenticator.getSessionLogoutTriggered(jSessionIdSso);
			if (!shouldSkipLogoutCheck(wrappedRequest)) {
				if (logoutTriggered == null || logoutTriggered == false) {
					Long lastAccessed = Authenticator.getSessionAccessTime(jSessionIdSso);
					// A missing access record is treated as "just now", so a login with no
					// recorded time is never judged idle on its first check.
					if(lastAccessed == null){
						lastAccessed = System.currentTimeMillis();
					}
					// The org id selects whose session timeout applies in isSessionInActive.
					Long orgId = getOrgIdFromRequest(hsRequest);
					// On timeout the flag is set and the user gets an INACTIVE_SESSION push. The
					// response is returned empty, without calling the chain or adding headers.
					if(isSessionInActive(lastAccessed, orgId)) {
						Authenticator.setSessionLogoutTriggered(jSessionIdSso, true);
						Long userId = PersistenceHandler.getUserId(wrappedRequest);
						PushNotificationUtil.pushNotificationToUser(userId, PushNotificationCategory.SERVER_EVENTS,
								PushNotificationType.INACTIVE_SESSION);
						return;
					} else {
					// The inactive count sent with "/t" requests tells whether the user's machine is idle;
					// an idle machine does not refresh the last accessed time.
					boolean updateLastAccessedTime =true;
					// Example: "/t?INACTIVE_COUNT=3" leaves the access time untouched, while
					// INACTIVE_COUNT=0 or an absent value lets it refresh.
					if(uri.endsWith("/t")){
						String inActivityCount =wrappedRequest.getParameter("INACTIVE_COUNT");
						if(MSPUtil.isValid(inActivityCount)){
							int legacySSHInActivityCount = Integer.parseInt(inActivityCount);
							if(legacySSHInActivityCount>0){
								updateLastAccessedTime = false;
							}
						}
					}
					if(uri.startsWith("/dwr/call/plainpoll")) {                        //polls do not update last access
							updateLastAccessedTime = false;
					}
					if(updateLastAccessedTime) {
						Authenticator.setSessionAccessTime(jSessionIdSso, System.currentTimeMillis());
					}

					// The flag is written as false on each active request, even when it was null
					// before.
					Authenticator.setSessionLogoutTriggered(jSessionIdSso, false);
					}
				}
			}
		} 
		// These product URLs are looked up on every request and spliced into the frame-src and
		// font-src lists below.
		String analyticsPlusUrl = ExternalIntegrationUtil.getProductURLForIntegrationApps("Analytics Plus");
		String applicationControlUrl = ExternalIntegrationUtil.getProductURLForIntegrationApps("ACP");
		String uebaUrl=ADSIntegrationUtil.getProductURLFromADSF("LOG360UEBA");
		String otherIntegratedProductUrls = "";
		String adsfParentProductUrl = null;
		String adsfParentProductUrls = "";
		// A parent product id from the ADSF connector picks the CSP branch that allows framing by
		// that parent.
		if(ADSFConnector.meoneAccess.getParentprodID() != null)
		{
			adsfParentProductUrl = ADSFConnector.meoneAccess.getProdURL();
		}
		JSONObject adsProductDetails = ADSFConnector.meoneAccess.getProdDetails();
		String skipSAML = hsRequest.getParameter("skipsamlsso");

		// ORGNAMEFORIPRESTRICTION is overwritten whenever it differs from ORGNAME, so it always
		// follows the current organization.
		if(PasstrixliteUtil.getSessionDataTypeAttribute(hsRequest, "ORGNAME") != null &&
				!(PasstrixliteUtil.getSessionDataTypeAttribute(hsRequest, "ORGNAME").equals(PasstrixliteUtil.getSessionDataTypeAttribute(hsRequest, "ORGNAMEFORIPRESTRICTION"))))
		{
			PasstrixliteUtil.setSessionDataTypeAttribute(hsRequest,"ORGNAMEFORIPRESTRICTION",PasstrixliteUtil.getSessionDataTypeAttribute(hsRequest, "ORGNAME"));
		}

		// The skipsamlsso parameter is kept in the session so it still applies on later requests
		// that lack it.
		if(skipSAML != null)
		{
			PasstrixliteUtil.setSessionDataTypeAttribute(hsRequest,"skipsamlsso",skipSAML);
		}
		try{
			// Resolution happens only while the set is empty. When preferIPv4Stack is true, IPv6
			// addresses are skipped. Any failure here, including a missing PROTOCOL or PORT, is
			// logged, and the CSP uses whatever URL list was built so far.
			if(hostAddressSet.isEmpty() && adsProductDetails.has("HOST")){
				for(InetAddress hostAddress: InetAddress.getAllByName(adsProductDetails.getString("HOST"))){
					if(!(Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("java.net.preferIPv4Stack"))) || !(hostAddress instanceof Inet6Address)){
						hostAddressSet.add(hostAddress.getHostName());
						hostAddressSet.add(hostAddress.getCanonicalHostName());
						hostAddressSet.add(hostAddress.getHostAddress());
					}
				}
			}
			// Each set entry yields one URL built from the product's protocol and port, followed
			// by a space. For example, two entries give two URLs separated by spaces.
			for (Iterator hostAddressIterator = hostAddressSet.iterator(); hostAddressIterator.hasNext();) {
				adsfParentProductUrls = adsfParentProductUrls  + ADSFConnector.meoneAccess.constructURL(adsProductDetails.getString("PROTOCOL"), (String) hostAddressIterator.next(), adsProductDetails.getInt("PORT")) + " ";
			}
		}catch(Exception e){
			out.log(Level.INFO, "Exception in PassTrixUrlRewriteFilter", e);
		}
	       // The nonce returned here is not used by this method.
	       StateParserGenerator.getNonceValue(wrappedRequest);
		// With a parent product, the URLs of every other integrated product, meaning IS_INTEGRATED
		// is true and the tag differs from this product's, are collected, each prefixed by a
		// space, for the frame-src and font-src lists.
		if(adsfParentProductUrl != null){
				Iterator productRows = ADSFConnector.meoneAccess.getRows("ADSProducts",new Criteria(Column.getColumn("ADSProductDetails","IS_INTEGRATED"),true,0));
				while(productRows.hasNext()){
					Row productRow = (Row)productRows.next();
					String productTag = productRow.getString("TAG_NAME");
	    				if(productTag!= null && !productTag.equals(ADSFConnector.meoneAccess.getTagName())){
						String url = ADSIntegrationUtil.getProductURLFromADSF(productTag);
						otherIntegratedProductUrls = otherIntegratedProductUrls + " " + url;
					}
	    			}
	
				// Both headers are added only when no Content-Security-Policy is present yet, so a
				// policy set earlier in the response wins. X-FRAME-OPTIONS lists the resolved
				// parent URLs.
				if (!hsResponse.containsHeader("Content-Security-Policy")) {
					hsResponse.addHeader("X-FRAME-OPTIONS", "allow-from " + adsfParentProductUrls);
					// Help pages get a policy that also admits the external documentation site and
					// analytics scripts. Their frame-ancestors covers the access URL and the
					// parent product's addresses.
					if(uri.contains("/help")){
						hsResponse.addHeader("Content-Security-Policy","default-src  'self' https://www.manageengine.com"
								+"; img-src 'self' data: https://www.manageengine.com"
								+"; script-src 'unsafe-inline' 'unsafe-eval' 'self'" +" https://cdn.pagesense.io https://www.googletagmanager.com"
								+" https://www.manageengine.com"
								+"; style-src  'unsafe-inline' 'self' https://www.manageengine.com"
								+"; frame-ancestors 'self' "  + PersistenceHandler.getAccessURL()+"  "+adsfParentProductUrls
								+"; connect-src 'self' wss: https:"
								+"; worker-src 'self' blob:"
								+"; frame-src 'self' https://cdn.pagesense.io" + " https://*.duosecurity.com " + analyticsPlusUrl + " " + uebaUrl
								+"; font-src 'self' https://*.duosecurity.com " + analyticsPlusUrl + " " + uebaUrl + " ");
					}else{
						// Other pages also allow frames and fonts from the parent and the other
						// integrated products, plus data: frames.
						hsResponse.addHeader("Content-Security-Policy","default-src  'self'; img-src 'self' data: https://www.manageengine.com" +"; script-src 'unsafe-inline' 'unsafe-eval' 'self'" +"; style-src  'unsafe-inline' 'self' resource:"+"; frame-ancestors 'self' "  + PersistenceHandler.getAccessURL() + " " + adsfParentProductUrls
							+ "; connect-src 'self' wss: https:"
							+"; worker-src 'self' blob:"
							+"; frame-src 'self' https://*.duosecurity.com "+analyticsPlusUrl+" "+ uebaUrl+ " " +adsfParentProductUrls+" "+otherIntegratedProductUrls+" data:; font-src 'self' https://*.duosecurity.com "+analyticsPlusUrl+" "+uebaUrl+ " "+adsfParentProductUrls+ " " +otherIntegratedProductUrls+" ");
					}
				}
		}else{
				// Without a parent product, only a Content-Security-Policy is added, under the
				// same rule of not replacing an existing one.
				if(!hsResponse.containsHeader("Content-Security-Policy")) {
					if(uri.contains("/help")){
						hsResponse.addHeader("Content-Security-Policy","default-src  'self' https://www.manageengine.com"
								+"; img-src 'self' data: https://www.manageengine.com"
								+"; script-src 'unsafe-inline' 'unsafe-eval' 'self'" +" https://cdn.pagesense.io https://www.googletagmanager.com"
								+" https://www.manageengine.com"
								+"; style-src  'unsafe-inline' 'self' https://www.manageengine.com"
								+"; frame-ancestors 'self' "+ PersistenceHandler.getAccessURL()
								+"; connect-src 'self' wss: https:"
								+"; worker-src 'self' blob:"
								+"; frame-src 'self' https://cdn.pagesense.io" + " https://*.duosecurity.com " + analyticsPlusUrl + " " + uebaUrl + " " + applicationControlUrl
								+"; font-src 'self' https://*.duosecurity.com " + analyticsPlusUrl + " " + uebaUrl + " " + applicationControlUrl + " ");
					}
					else if(ClientUtil.isDemo){
                        // The demo policy additionally admits the hosts of a third-party chat
                        // widget and its content delivery network.
                        hsResponse.addHeader("Content-Security-Policy","default-src  'self'; img-src 'self' data: in2-files.zohopublic.in https://www.manageengine.com https://css.zohocdn.com https://us3-files.zohopublic.com "
                                +"; script-src 'unsafe-inline' 'unsafe-eval' 'self' "+" https://salesiq.zohopublic.in https://js.zohocdn.com https://static.zohocdn.com"+" resource:"
                                +"; style-src  'unsafe-inline' 'self' https://css.zohocdn.com https://static.zohocdn.com; frame-ancestors 'self' "+PersistenceHandler.getAccessURL()
                                + "; connect-src 'self' wss: https: https://salesiq.zohopublic.in"
                                + "; worker-src 'self' blob:"
                                    + "; frame-src 'self' https://*.duosecurity.com https://*.manageengine.com"
                                    + analyticsPlusUrl + " " + uebaUrl + " " + applicationControlUrl
                                + " data: https://www.zoho.com/salesiq https://salesiq.zohopublic.in/ https://js.zohocdn.com "
                                    + "; font-src 'self' https://*.duosecurity.com https://css.zohocdn.com " + analyticsPlusUrl + " " + uebaUrl + " " + applicationControlUrl + " ");
                    }
                    else{
                        String hostName = hsRequest.getHeader("host");
                        if(hostName != null && hostName.contains(":")){
                            hostName = hostName.substring(0,hostName.indexOf(":"));
                        }
                        String gatewayUrl = "";
                        if(PersistenceHandler.sparkGatewayPort != 0 && hostName != null){
                            gatewayUrl = "https://" + hostName + ":" +PersistenceHandler.sparkGatewayPort;
                        }
                        // This policy also allows blob: media, in addition to the gateway URL
                        // added to frame-src.
                        hsResponse.addHeader("Content-Security-Policy","default-src  'self'; img-src 'self' data: in2-files.zohopublic.in https://www.manageengine.com https://css.zohocdn.com https://us3-files.zohopublic.com "
                                +"; script-src 'unsafe-inline' 'unsafe-eval' 'self' "+" https://salesiq.zohopublic.in https://js.zohocdn.com https://static.zohocdn.com"+" resource:"
                                +"; style-src  'unsafe-inline' 'self' https://css.zohocdn.com https://static.zohocdn.com; frame-ancestors 'self' "+PersistenceHandler.getAccessURL()
                                + "; connect-src 'self' wss: https: https://salesiq.zohopublic.in"
                                + "; worker-src 'self' blob:"
                                + "; frame-src 'self' https://*.duosecurity.com "
                                + analyticsPlusUrl + " " + uebaUrl + " " + applicationControlUrl
                                + " data: https://www.zoho.com/salesiq/ https://salesiq.zohopublic.in/ https://js.zohocdn.com"
                                + " " + gatewayUrl +
                                "; font-src 'self' https://*.duosecurity.com https://css.zohocdn.com " + analyticsPlusUrl + " " + uebaUrl + " " + applicationControlUrl + ";media-src 'self' blob:;");
                    }
                }
			}
		// ORGN_NAME can set the org only for anonymous users and only when it is a valid org URL
		// name, so a logged-in user's org is never switched this way.
		String requestOrgName = hsRequest.getParameter("ORGN_NAME");		
		if(requestOrgName != null && userPrincipal == null && OrganizationUtil.isValidOrgUrlName(requestOrgName))
				PasstrixliteUtil.setSessionDataTypeAttribute(hsRequest,"ORGNAME",requestOrgName);

		// Anonymous requests to the login pages get an org, restored from the hint cookie when possible.
		if (userPrincipal == null && isLoginBootstrapRequest(uri)) {
			// This runs after the parameter step, so a valid ORGN_NAME already in the session
			// takes precedence over the hint cookie.
			ensureDefaultOrgName(hsRequest);
		}

		// Cache control
		// if these headers are already present, don't add it, else add
        if(!hsResponse.containsHeader("Cache-Control") && !MSPWebClientUtil.isMatches(exclude, uri)) {
            hsResponse.addHeader("Cache-Control","no-store");
            hsResponse.addHeader("Pragma","no-cache");
		}

		String ipAddress = ClientUtil.getRemoteIPAddress(hsRequest);
		Long noOfAttempt = PMPCaptchaUtil.getNoOfAttempt(ipAddress);
		Boolean isLogin = (Boolean)PasstrixliteUtil.getSessionDataTypeAttribute(hsRequest, "isLogin");
		String referrer = hsRequest.getHeader("Referer");  
		long noOfAttemptCount = 0;
		if(noOfAttempt != null){
			noOfAttemptCount = noOfAttempt;
		}
		// The redirect fires from the fifth recorded attempt for this IP onward, and only when a
		// Referer exists that is not the captcha page and isLogin is explicitly false. Example: 5
		// attempts, Referer ".../login/login.jsp" and isLogin FALSE give a redirect; a null
		// isLogin gives none.
		if(noOfAttemptCount > 4 && uri != null && !"/captcha/j_captcha".equals(uri) && !"/Captcha.cc".equals(uri) && !uri.endsWith(".css") && !"/images/top_band.gif".endsWith(uri)  && referrer != null && !referrer.endsWith("/Captcha.cc") && isLogin != null && !isLogin){
			hsResponse.sendRedirect("/Captcha.cc");
			return;
		}
		String strictTransportSecurity=PasstrixliteUtil.getSystemProperty("stricttransportsecurity");
		// HSTS is sent unless the property holds a value other than "true", so an unset property
		// still enables it.
		if(strictTransportSecurity==null || "true".equals(strictTransportSecurity))
	        hsResponse.setHeader("Strict-Transport-Security", "max-age=63072000; includeSubdomains"); //63072000 sec equals to 2 years 

		boolean isMSP = MSPUtil.isMSPEnabled;
		// Anonymous, non-excluded MSP requests go through the rewrite rules in super.doFilter with
		// no-cache headers. The one exception is login.jsp, which goes straight down the chain.
		if( isMSP && !MSPWebClientUtil.isMatches(exclude, uri) && userPrincipal == null ) {
               
                if(uri.equals("/login/AuthKeyLogin.jsp")) {
                	// The encoding must be set before the first getParameter call on this request,
                	// or APP_ORGNAME could be decoded with the wrong charset.
                	hsRequest.setCharacterEncoding("UTF-8");
                        // The default is the MSP org with SETORGVALUESINCOOKIE "1". An APP_ORGNAME
                        // that resolves to an org id replaces both, storing the id as a string
                        // that getOrgIdFromRequest later parses.
                        PasstrixliteUtil.setSessionDataTypeAttribute(hsRequest, "ORGNAME", MSPUtil.getMSPOrgLoginUrl().trim().toLowerCase());
                        PasstrixliteUtil.setSessionDataTypeAttribute(hsRequest, "SETORGVALUESINCOOKIE", "1");
                        String appOrgName = hsRequest.getParameter("APP_ORGNAME");
                        if(appOrgName!=null) {
                        	appOrgName = appOrgName.trim();
                            Long orgId = OrganizationUtil.getInstance().getOrganizationId(appOrgName);
                            if (orgId != null && !orgId.equals("")) {
                           		PasstrixliteUtil.setSessionDataTypeAttribute(hsRequest, "ORGNAME", appOrgName.toLowerCase());
                                PasstrixliteUtil.setSessionDataTypeAttribute(hsRequest, "SETORGVALUESINCOOKIE", orgId.toString());
                            }
                        }
                }
                else {
                	// The bare root with no ORGN_NAME and no hint cookie is forced back to the
                	// default MSP org, even if an earlier step stored another name.
                	if(uri.compareTo("/") == 0 && requestOrgName == null && getOrgHintFromCookie(hsRequest) == null)
	                {
	                	String mspOrgName = MSPUtil.getMSPOrgLoginUrl().trim().toLowerCase();
	                	PasstrixliteUtil.removeSessionDataTypeAttribute(hsRequest,"ORGNAME");
	                	PasstrixliteUtil.setSessionDataTypeAttribute(hsRequest,"ORGNAME",mspOrgName);
	                	out.info(" ORGNAME in URL is empty. Setting it to default Org");
	                }

	                // login.jsp skips the rewrite rules and the no-cache headers below.
	                // ensureDefaultOrgName leaves an already valid session org unchanged.
	                if(uri.compareTo("/login/login.jsp") == 0)
	                {
	                	ensureDefaultOrgName(hsRequest);
	                	chain.doFilter(wrappedRequest, hsResponse);
	                	return;
	                }

                }
				out.finest(" ...URL SENT to super of PassTrixUrlRewriteFilter...  "+uri);
				// setHeader replaces the no-store Cache-Control added earlier with a stricter
				// combined value.
				hsResponse.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
				hsResponse.setHeader("Pragma", "no-cache");
				hsResponse.setDateHeader("Expires", 0);
                super.doFilter( wrappedRequest , hsResponse , chain );
				return;
        }
		else if( !isMSP && userPrincipal == null ) {
                // For non-MSP anonymous requests, ORGNAME is always reset to the default org,
                // overriding a parameter or cookie choice made above.
                PasstrixliteUtil.setSessionDataTypeAttribute(hsRequest, "ORGNAME", 
                                MSPUtil.getMSPOrgLoginUrl().trim().toLowerCase());
        }
        // Authenticated requests and excluded MSP requests reach the chain without passing the
        // rewrite rules.
        chain.doFilter(wrappedRequest, hsResponse);
	}
	// Resolves the principal from the request, falling back to the one kept in the session.
	private static Principal resolveUserPrincipal(HttpServletRequest request) {
		Principal principal = request.getUserPrincipal();
		if (principal != null) {
			return principal;
		}
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		Object sessionPrincipal = session.getAttribute("principal");
		if (sessionPrincipal instanceof Principal) {
			return (Principal) sessionPrincipal;
		}
		if (sessionPrincipal instanceof String) {
			String userName = ((String) sessionPrincipal).trim();
			if (!userName.isEmpty()) {
				return new SessionPrincipal(userName);
			}
		}
		return null;
	}

	/**
	 * Reading and clearing the cookie both use this one lookup, so the names always match. The
	 * default is JSESSIONIDSSO.
	 */
	private static String getSsoCookieName() {
		return PasstrixliteUtil.getSystemProperty(
				"org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME", "JSESSIONIDSSO");
	}

	/**
	 * Returns the first cookie with the SSO name whose value passes MSPUtil.isValid and is still
	 * valid in UserSessionStore. Expired or unknown ids are skipped, so a stale cookie alone never
	 * triggers a logoff.
	 */
	private static String getLiveSsoIdFromCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return null;
		}
		String ssoCookieName = getSsoCookieName();
		for (Cookie cookie : cookies) {
			if (ssoCookieName.equals(cookie.getName())) {
				String ssoId = cookie.getValue();
				if (MSPUtil.isValid(ssoId) && UserSessionStore.getInstance().isValid(ssoId)) {
					return ssoId;
				}
			}
		}
		return null;
	}

	/**
	 * Steps run in a fixed order: the SSO id's sessions in the store are invalidated, then the
	 * container session, then the cookie is cleared and the browser redirected. A failure in
	 * either invalidation is logged and does not stop the later steps.
	 */
	private static void logOffOrphanedSsoLogin(HttpServletRequest request, HttpServletResponse response,
			String ssoId, HttpSession currentSession) throws IOException {
		out.log(Level.WARNING,
				"SSO cookie received without the session it was issued for. Logging the user off. URI : {0}",
				request.getRequestURI());
		try {
			UserSessionStore.getInstance().invalidate(ssoId);
		} catch (Exception exception) {
			out.log(Level.WARNING, "Exception while invalidating the sessions of an orphaned SSO login", exception);
		}
		if (currentSession != null) {
			try {
				currentSession.invalidate();
			} catch (IllegalStateException alreadyInvalidated) {
				// The session was already invalidated, nothing left to do
				out.log(Level.FINEST, "Session was already invalidated");
			}
		}

		// An empty value with max age 0 and path "/" makes the browser delete the cookie; the path
		// must match the issued cookie for the deletion to take effect.
		Cookie ssoCookie = new Cookie(getSsoCookieName(), "");
		ssoCookie.setPath("/");
		ssoCookie.setMaxAge(0);
		ssoCookie.setSecure(request.isSecure());
		ssoCookie.setHttpOnly(true);
		response.addCookie(ssoCookie);

		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		// RAM-only editions are sent to the CDN home page, and all other editions to the main
		// application page.
		response.sendRedirect(FeatureEditionMapper.isRAMOnly() ? CDNServerUtil.getFilePath("/AMPHome.html")
				: "/PassTrixMain.cc");
	}

	/**
	 * Makes the session principal visible through the standard request API. It is built only with
	 * a non-null principal, so getRemoteUser cannot hit a null.
	 */
	private static final class PrincipalAwareRequestWrapper extends HttpServletRequestWrapper {
		private final Principal principal;

		private PrincipalAwareRequestWrapper(HttpServletRequest request, Principal principal) {
			super(request);
			this.principal = principal;
		}

		@Override
		public Principal getUserPrincipal() {
			return principal;
		}

		@Override
		public String getRemoteUser() {
			return principal.getName();
		}
	}

	/**
	 * A name-only Principal. It inherits identity equals and hashCode from Object.
	 */
	private static final class SessionPrincipal implements Principal {
		private final String name;

		private SessionPrincipal(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	/**
	 * The timeout, in minutes, is read inside the context of the given org, and 0 disables it.
	 * Example: a 30-minute timeout is 1,800,000 ms, so a login last accessed 31 minutes ago is
	 * inactive. Any exception counts as active.
	 */
	private static boolean isSessionInActive(Long lastAccessed, Long orgId) {
		try {
			return OrganizationUtil.doThisForGivenOrg( kubeArgs ->{

				long timeOut = PMPUtils.getSessionTimeOut();
				return timeOut != 0 && ((System.currentTimeMillis() - lastAccessed) > (timeOut * 60 * 1000));
			}, orgId);
		}
		catch(Exception exp){
			out.log(Level.INFO, "Exception in PassTrixUrlRewriteFilter while checking session timeout ", exp.getMessage());
		}
		return false;
	}

	/**
	 * AjaxResponse.jsp counts as an audits feed only when RequestType is absent or
	 * initialLoadAuditsFeed. The webapi names are matched as substrings anywhere in the URI.
	 */
	private static boolean shouldSkipLogoutCheck(HttpServletRequest request) {
		String requestURI = request.getRequestURI();
		String requestType = request.getParameter("RequestType");
		// Audits feed
		if (requestURI.equals("/jsp/xmlhttp/AjaxResponse.jsp") && (requestType == null || requestType.equals("initialLoadAuditsFeed"))) { // No I18N
			return true;
		}
		// These requests have to be processed even after the logout.
		if ((requestURI.indexOf("webapi/saveUserLocalStorageData") != -1) || // No I18N
				(requestURI.indexOf("webapi/isSAMLEnabled") != -1) || // No I18N
				(requestURI.indexOf("webapi/isSystemPropertyForSamlLogoutRedirectEnabled") != -1) || // No I18N
				(requestURI.indexOf("webapi/InvalidateSession") != -1)) { // No I18N
			return true;
		}
		return false;
	}


	/**
	 * True when a PMP_Auto_Logout_Cookie value is at least the session timeout. A non-numeric
	 * value throws NumberFormatException.
	 */
	private static boolean isAutoLogoutCookieSet(HttpServletRequest request) {
		if(request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName().equals("PMP_Auto_Logout_Cookie") && (Integer.parseInt(cookie.getValue()) >= PMPUtils.getSessionTimeOut())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Matches the same URIs that doFilter refuses to let refresh the access time. A null URI
	 * yields false.
	 */
	private static boolean isTerminalPollRequest(String requestURI) {
		return requestURI != null && (requestURI.endsWith("/t") || requestURI.startsWith("/dwr/call/plainpoll"));
	}

	/**
	 * Only exact URI matches count; the request URI carries no query string, so parameters do not
	 * affect the match.
	 */
	private static boolean isLoginBootstrapRequest(String requestURI) {
		return "/".equals(requestURI)
				|| "/index.html".equals(requestURI)
				|| "/login/login.jsp".equals(requestURI)
				|| "/login/AuthKeyLogin.jsp".equals(requestURI);
	}

	/**
	 * Lasts one hour (3600 seconds), is hidden from scripts, and is marked secure only when the
	 * request arrived over HTTPS.
	 */
	private static void setOrgHintCookie(HttpServletRequest request, HttpServletResponse response, String orgName) {
		Cookie cookie = new Cookie(ORG_HINT_COOKIE, orgName);
		cookie.setPath("/");
		cookie.setSecure(request.isSecure());
		cookie.setHttpOnly(true);
		cookie.setMaxAge(60 * 60);
		response.addCookie(cookie);
	}

	/**
	 * Returns the first matching cookie's value without validating it. ensureDefaultOrgName checks
	 * it with isValidOrgUrlName, while the root-URI check in doFilter only tests for its presence.
	 */
	private static String getOrgHintFromCookie(HttpServletRequest request) {
		if(request.getCookies() != null) {
			for (Cookie c : request.getCookies()) {
				if (ORG_HINT_COOKIE.equals(c.getName())) {
					return c.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * The order of preference is a valid session org, then a valid hint cookie, then the trimmed,
	 * lowercased MSP login URL, so an existing valid choice is never overwritten.
	 */
	private static void ensureDefaultOrgName(HttpServletRequest request) {
		String orgUrlInSession = (String) PasstrixliteUtil.getSessionDataTypeAttribute(request, "ORGNAME");
		if (orgUrlInSession != null && !orgUrlInSession.trim().isEmpty() && OrganizationUtil.isValidOrgUrlName(orgUrlInSession)) {
			return;
		}
		String orgFromCookie = getOrgHintFromCookie(request);
		if (orgFromCookie != null && !orgFromCookie.trim().isEmpty() && OrganizationUtil.isValidOrgUrlName(orgFromCookie)) {
			PasstrixliteUtil.setSessionDataTypeAttribute(request, "ORGNAME", orgFromCookie);
			return;
		}
		PasstrixliteUtil.setSessionDataTypeAttribute(request, "ORGNAME", MSPUtil.getMSPOrgLoginUrl().trim().toLowerCase());
	}
	/**
	 * Starts from org 1. A session organization is parsed and then overridden by an ORGN_NAME
	 * parameter, if present. Otherwise SETORGVALUESINCOOKIE is used, either as a Long or as a
	 * valid numeric string; for example "1" gives 1. On an exception, whatever value was set
	 * before it is returned.
	 */
	public static Long getOrgIdFromRequest(HttpServletRequest request) {
		Long orgId = 1L;
		try {
			String organizationId = MSPWebClientUtil.getOrganizationFromSession(request);
			if (organizationId == null) {
				Object orgFromCookie = PasstrixliteUtil.getSessionDataTypeAttribute(request, "SETORGVALUESINCOOKIE");
				if (orgFromCookie instanceof Long) {
					orgId = (Long)orgFromCookie;
				} else if (orgFromCookie instanceof String && MSPUtil.isValid((String)orgFromCookie)) {
					orgId = Long.parseLong((String)orgFromCookie);
				}
			} else {
				orgId = Long.parseLong(organizationId);
				String additional_orgLoginUrl_Param = request.getParameter("ORGN_NAME");
				if(additional_orgLoginUrl_Param != null) {
					orgId = OrganizationUtil.getOrgnID(additional_orgLoginUrl_Param);
				}
			}
		}
		catch(Exception exp){
			out.log(Level.INFO, "Exception in PassTrixUrlRewriteFilter while getting org Id ", exp.getMessage());
		}
		return orgId;
	}
}
