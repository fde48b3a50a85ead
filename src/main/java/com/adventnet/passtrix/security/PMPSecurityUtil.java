/*
 * Verifies that the security configuration XML files in the server's conf directory, and the
 * web-fragment.xml inside PMPWebFragment.jar, are unchanged by comparing their SHA-256 hex digests
 * against fixed expected values. doSecurityChecks is the only public entry point: it runs a fixed
 * sequence of private check methods, adds some by edition flags from FeatureEditionMapper, and
 * stops at the first check that throws. Each check finds the install directory from server.dir,
 * falling back to server.home. It hashes one file and returns silently on a match; otherwise it
 * logs, prints to the console and throws an Exception with a localized message. The two safeClose
 * overloads release streams and jars in each check's finally block, and getNonceValue simply
 * forwards a request to StateParserGenerator.
 */
package com.adventnet.passtrix.security;

import com.adventnet.client.view.web.StateParserGenerator;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.ProductUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.manageengine.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Holds only static members. The expected digests are compile-time constants, so any intended edit
 * to a checked file also needs the matching constant updated here, or doSecurityChecks will throw
 * for that file.
 */
public class PMPSecurityUtil
{
    /**
     * Shared by every check; each mismatch is logged at SEVERE just before its exception is
     * thrown.
     */
    private static Logger log = Logger.getLogger(PMPSecurityUtil.class.getName());
    /**
     * Expected digests come in pairs. A conf file passes if its SHA-256 equals either the
     * DIRECTBUILD or the PPMBUILD value, so two distinct contents are accepted for the same file.
     * The comparison uses String.equals, so these values must be lowercase hex to match what
     * DigestUtils.sha256Hex returns.
     */
    private static final String SHA256SUM_DIRECTBUILD_SECURITY_XML = "3c00760d535276424396b95017ce0c37736ce8ea772e6558619b55d614744b38";
    private static final String SHA256SUM_PPMBUILD_SECURITY_XML = "1c4aeb287e3ee12d2038e38c4c05b05d23634422df0e157f77ae301c8eb5a109";

    private static final String SHA256SUM_DIRECTBUILD_SECURITY_PKI_XML = "960dfbaef5a34620a814e32e00d22f69cd31d1a402a597ebf6d94cd33e1d26bb";
    private static final String SHA256SUM_PPMBUILD_SECURITY_PKI_XML = "14c2d7bdde9f4582116e3f3318e7d4b845875cbe5dc0b9e9f2e2fc33925b354d";
    
    /**
     * Each web fragment check has a single expected value rather than a pair; this one is used by
     * the check that runs when FeatureEditionMapper.isPAM() is false.
     */
    private static final String SHA256SUM_WEB_FRAGMENT_XML = "40fee03f4921e497841bc5772ec1d45bbd88455ae64a0c1d8266cc0834121e13";

    /**
     * Used only by the PAM web fragment check. That check reads the same jar path and entry names
     * as the non-PAM one but expects this digest instead.
     */
    private static final String SHA256SUM_WEB_FRAGMENT_PAM_XML = "b8a9af1401e8989c8ff854e14370d787d02076628fe9e3a3098cb2d3e73eca34";
    
    private static final String SHA256SUM_DIRECTBUILD_SECURITY_API_XML = "b6791329d58c02e465ab4eac6867f6072f318974622a36b1413bf695f5e44cbf";
    private static final String SHA256SUM_PPMBUILD_SECURITY_API_XML = "6e69252aab0f190813362d12d772ee9b6b87da85d019e5e1019c7e01744b1191";

    private static final String SHA256SUM_DIRECTBUILD_SECURITY_PAM_XML = "5268436c34af31f234a1404a70bedb3fc0eecd8c8da52c1b6111b516563f1760";
    private static final String SHA256SUM_PPMBUILD_SECURITY_PAM_XML = "92bc2a547d23100b496e08660fc419beb9ee8b9f961be156a2264f50a27cee92";

    private static final String SHA256SUM_DIRECTBUILD_SECURITY_AMP_XML = "1a3ac9fe9dda5ca49a2dfc69317e27d2b870948836fc7c28536bfad21f84e135";
    private static final String SHA256SUM_PPMBUILD_SECURITY_AMP_XML = "a95708c0a4da4650945b107a4771eb62fd593f573dcbc6a5173b5cffc56cc0a4";

    private static final String SHA256SUM_DIRECTBUILD_SECURITY_API_TEMPLATES_XML = "dea92fbd468ea50c7bcb311db7d55af42c648b12db1d1059418803cee214c6dc";
    private static final String SHA256SUM_PPMBUILD_SECURITY_API_TEMPLATES_XML = "78a46230249f57489c764955b2296b14c51406d66e12c55de5488b9f861cce65";

    private static final String SHA256SUM_DIRECTBUILD_SECURITY_SCIM_API_XML = "752570b6d19a5cd27870f7c291a8e5ee8a0cf8058cc1e63a91f6d95c274032a3";
    private static final String SHA256SUM_PPMBUILD_SECURITY_SCIM_API_XML = "06cd2e6e1bf557aa88cdf0e8adf1bc9a50971281b01bbfa82667caa7b5688712";
    
    private static final String SHA256SUM_DIRECTBUILD_SECURITY_SCIM_API_TEMPLATES_XML = "d5dad1e0b92e9e643282c4ebfd2ff9a468dab4777dcdfd1edf738cf682e2f0fa";
    private static final String SHA256SUM_PPMBUILD_SECURITY_SCIM_API_TEMPLATES_XML = "bd6d745c0a20fa147a5cceb172ebbe13b40bbd802b7f3651c9b1e29cdc157fd0";

    private static final String SHA256SUM_DIRECTBUILD_SECURITY_AMP_API_TEMPLATES_XML = "c251d013a14c73a309ab154630f976b6b866096f2bc8168463642ab0a2dfe1ec";
    private static final String SHA256SUM_PPMBUILD_SECURITY_AMP_API_TEMPLATES_XML = "a1b9d25f07d4088e72c6b1f0bd7788e65b836c61e91ce9923e294b23e252a481";

    private static final String SHA256SUM_DIRECTBUILD_SECURITY_CIEM_XML = "3a86a24e57c64179e4d656dcea337c699be114cb9f8889fdc4642860b9549b2a";
    private static final String SHA256SUM_PPMBUILD_SECURITY_CIEM_XML = "194c2e8e424d0a5137d41f2937b42f5219949431551420a6beaa1efe605f389d";

    private static final String SHA256SUM_DIRECTBUILD_SECURITY_AMP_API_XML = "2f976dff94fc5c4911022cfe93d17bedbe671eb961337ceb38a19ee7e400f551";
    private static final String SHA256SUM_PPMBUILD_SECURITY_AMP_API_XML = "372054a8e79e9118144e69d04edf5dd52bc4646c92fbfeee7aa70c9e31895fc2";

    private static final String SHA256SUM_DIRECTBUILD_SECURITY_PROPERTIES_XML = "d64bfbc28fad1db6f1a99825528338d4cab332ccc1da53cac378f387a68c8dbe";
    private static final String SHA256SUM_PPMBUILD_SECURITY_PROPERTIES_XML = "23f1ea322afc151a690f37c5a630590ebff7d5c5d355be8c0c4be57b4d875abf";

    private static final String SHA256SUM_DIRECTBUILD_SECURITY_QNTRL_XML = "0c3c3411ffe6f6c9268c65f1b7b6da979483653b11e88e701085a8b0bf5db593";
    private static final String SHA256SUM_PPMBUILD_SECURITY_QNTRL_XML = "d0896d32a195b8ab23a1c92d6828654992a79cbc5ac70c927a8127e3bb4237ef";

    /**
     * Both APPGATEWAY constants hold the same digest, so the two-way comparison in its check
     * effectively accepts one file content.
     */
    private static final String SHA256SUM_DIRECTBUILD_SECURITY_APPGATEWAY_XML = "5600576395071e76118ad3b3c0ac55b58ad42fdcc2d4ff374049d56801562088";
    private static final String SHA256SUM_PPMBUILD_SECURITY_APPGATEWAY_XML = "5600576395071e76118ad3b3c0ac55b58ad42fdcc2d4ff374049d56801562088";

    private static final String SHA256SUM_DIRECTBUILD_SECURITY_PAM_API_XML = "04c518d4d121495f83d43d4c0f1a1145ee4063300e206cdfb73cc2f72028c879";
    private static final String SHA256SUM_PPMBUILD_SECURITY_PAM_API_XML = "409dbe713fc7c90cbd499056294374975117170e3403c21ffdafa7e46ff01647";

    private static final String SHA256SUM_DIRECTBUILD_SECURITY_PAM_API_TEMPLATES_XML = "f9a8cdccc5ed860ddf425e18983f3caff2abc145e0fc2314a2588ae906bdb780";
    private static final String SHA256SUM_PPMBUILD_SECURITY_PAM_API_TEMPLATES_XML = "29bb8ef43f9bcbb9daf2861962170eb64988076b7ddec74da7087630bdabd73a";

    /**
     * Hashes conf/security.xml under the install directory and returns normally only if the digest
     * matches one of its two expected values.
     */
    private static void doSecurityXMLSHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        // server.dir wins when set; server.home is read only when server.dir is null. If both are
        // null, string concatenation produces a path starting with the literal text null, the open
        // fails, and the IOException branch reports the file as unavailable.
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            // sha256Hex reads the stream to its end and returns the SHA-256 digest as 64 lowercase
            // hex characters.
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_XML))
            {
                return;
            }
            
            // The mismatch Exception is thrown inside the try but is not an IOException, so the
            // catch below does not intercept it. It reaches doSecurityChecks after finally has
            // closed the stream.
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"Security.xml" });
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            // An open or read failure is turned into a plain Exception carrying the path. Callers
            // can tell a missing file from a digest mismatch only by the message, not by the
            // exception type.
            ConsoleOut.println("security.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security.xml file not available in " + securityXMLPath);
        }
        finally
        {
            // Runs on match, mismatch and I/O failure alike. fis is still null if the
            // FileInputStream constructor threw, and safeClose skips null.
            safeClose(fis);
        }
    }

    /**
     * Applies the same steps as the security.xml check to conf/security-api.xml with its own
     * digest pair. The file name passed to getMsg fills the placeholder in the shared message.
     */
    private static void doSecurityAPIXMLSHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-api.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_API_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_API_XML))
            {
                return;
            }
            
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"Security-api.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-api.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-api.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }

    /**
     * Applies the same steps to conf/security-pki.xml with the PKI digest pair. This check runs
     * for every edition.
     */
    private static void doSecurityPKIXMLSHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-pki.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_PKI_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_PKI_XML))
            {
                return;
            }
            
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"Security-pki.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-pki.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-pki.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }

    /**
     * Hashes every entry in PMPWebFragment.jar whose name ends with web-fragment.xml and requires
     * each to equal one expected digest. The jar path is webapps, then
     * ProductUtil.getHomeDirectory(), then WEB-INF/lib under the install directory.
     */
    private static void doWebFragmentXMLSHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String jarFile = homeDir + File.separator + "webapps" + File.separator + ProductUtil.getHomeDirectory() + File.separator + "WEB-INF"
                + File.separator + "lib" + File.separator + "PMPWebFragment.jar";
        JarFile jar = null;
        InputStream fis = null;
        try
        {
            // Opening the jar is where a missing file fails. That IOException, like a read error
            // on an entry, goes to the catch and is reported as the jar being unavailable.
            jar = new JarFile(jarFile);
            Enumeration<JarEntry> enumEntries = jar.entries();
            while(enumEntries.hasMoreElements())
            {
                JarEntry file = enumEntries.nextElement();
                // endsWith matches the entry at any depth, for example META-INF/web-fragment.xml.
                // If several entries match, each is hashed and each must equal the same digest.
                if(file.getName().endsWith("web-fragment.xml"))
                {
                    fis = jar.getInputStream(file);
                    String shaOfXml = DigestUtils.sha256Hex(fis);
                    if(shaOfXml.equals(SHA256SUM_WEB_FRAGMENT_XML))
                    {
                        // continue goes on to later entries instead of returning. If no entry name
                        // matches at all, the loop ends without throwing and the check passes.
                        continue;
                    }
                    // This message key takes no argument, unlike the conf-file checks, because
                    // only one kind of file is checked here.
                    String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.webfragmentxml_configuration_modified");
                    log.log(Level.SEVERE, errMsg);
                    ConsoleOut.println(errMsg);
                    throw new Exception(errMsg);
                }
            }
        }
        catch(IOException e)
        {
            ConsoleOut.println("PMPWebFragment.jar file not available in " + jarFile);
            e.printStackTrace();
            throw new Exception("PMPWebFragment.jar file not available in " + jarFile);
        }
        finally
        {
            // The entry stream is closed before the jar that produced it.
            safeClose(fis);
            safeClose(jar);
        }
    }
    
    /**
     * Checks conf/security-pam360.xml against its pair. It is reached only from the PAM branch of
     * doSecurityChecks.
     */
    private static void doSecurityPAMXMLSHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-pam360.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_PAM_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_PAM_XML))
            {
                return;
            }
            
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"Security-pam360.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-pam360.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-pam360.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }
    
    /**
     * Checks conf/security-amp.xml against its pair. doSecurityChecks calls it from both the PAM
     * branch and the RAM-only branch.
     */
    private static void doSecurityAMPXMLSHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-amp.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_AMP_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_AMP_XML))
            {
                return;
            }
            
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"Security-amp.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-amp.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-amp.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }

    /**
     * Same jar and entry matching as the non-PAM web fragment check, but compares against
     * SHA256SUM_WEB_FRAGMENT_PAM_XML. doSecurityChecks runs exactly one of the two, chosen by
     * FeatureEditionMapper.isPAM().
     */
    private static void doPAMWebFragmentXMLSHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String jarFile = homeDir + File.separator + "webapps" + File.separator + ProductUtil.getHomeDirectory() + File.separator + "WEB-INF"
                + File.separator + "lib" + File.separator + "PMPWebFragment.jar";
        JarFile jar = null;
        InputStream fis = null;
        try
        {
            jar = new JarFile(jarFile);
            Enumeration<JarEntry> enumEntries = jar.entries();
            while(enumEntries.hasMoreElements())
            {
                JarEntry file = enumEntries.nextElement();
                if(file.getName().endsWith("web-fragment.xml"))
                {
                    fis = jar.getInputStream(file);
                    // Each matching entry gets a fresh stream from the jar; the digest covers that
                    // entry's uncompressed content.
                    String shaOfXml = DigestUtils.sha256Hex(fis);
                    if(shaOfXml.equals(SHA256SUM_WEB_FRAGMENT_PAM_XML))
                    {
                        continue;
                    }
                    String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.webfragmentxml_configuration_modified");
                    log.log(Level.SEVERE, errMsg);
                    ConsoleOut.println(errMsg);
                    throw new Exception(errMsg);
                }
            }
        }
        catch(IOException e)
        {
            ConsoleOut.println("PMPWebFragment.jar file not available in " + jarFile);
            e.printStackTrace();
            throw new Exception("PMPWebFragment.jar file not available in " + jarFile);
        }
        finally
        {
            safeClose(fis);
            safeClose(jar);
        }
    }
    
    /**
     * Checks conf/security-api-templates.xml against its pair. It runs for every edition, right
     * after the security-api.xml check.
     */
    private static void doSecurityAPITEMPLATESXMLSHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-api-templates.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_API_TEMPLATES_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_API_TEMPLATES_XML))
            {
                return;
            }
            
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"Security-api-templates.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-api-templates.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-api-templates.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }
    
    /**
     * Checks conf/security-scim-api.xml against its pair. It runs for every edition.
     */
    private static void doSecuritySCIM_API_XML_SHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-scim-api.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_SCIM_API_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_SCIM_API_XML))
            {
                return;
            }
            
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"Security-scim-api.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-scim-api.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-scim-api.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }

    /**
     * Checks conf/security-scim-api-templates.xml against its pair. It is the last check common to
     * all editions.
     */
    private static void doSecuritySCIM_API_TEMPLATES_XML_SHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-scim-api-templates.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_SCIM_API_TEMPLATES_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_SCIM_API_TEMPLATES_XML))
            {
                return;
            }
            
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"Security-scim-api-templates.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-scim-api-templates.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-scim-api-templates.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }
    
    /**
     * Checks conf/security-amp-api-templates.xml. Only the RAM-only branch of doSecurityChecks
     * calls it; the PAM branch does not.
     */
    private static void doSecurityAMP_API_TEMPLATES_XML_SHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-amp-api-templates.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_AMP_API_TEMPLATES_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_AMP_API_TEMPLATES_XML))
            {
                return;
            }
            
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"Security-amp-api-templates.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-amp-api-templates.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-amp-api-templates.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }
    
    /**
     * Checks conf/security-ciem.xml against its pair; it is reached only when
     * FeatureEditionMapper.isPAM() is true.
     */
    private static void doSecurityCIEMXMLSHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-ciem.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_CIEM_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_CIEM_XML))
            {
                return;
            }
            
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"Security-ciem.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-ciem.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-ciem.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }
    
    /**
     * Checks conf/security-properties.xml. It runs first in doSecurityChecks, so a changed or
     * missing security-properties.xml is reported before any other file is examined.
     */
    private static void doSecurityPROPERTIESXMLSHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-properties.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_PROPERTIES_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_PROPERTIES_XML))
            {
                return;
            }
            
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"Security-properties.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-properties.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-properties.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }
    
    /**
     * Checks conf/security-amp-api.xml. It is called from both the PAM and the RAM-only branches
     * of doSecurityChecks.
     */
    private static void doSecurityAMPAPIXMLSHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-amp-api.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_AMP_API_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_AMP_API_XML))
            {
                return;
            }
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"Security-amp-api.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-amp-api.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-amp-api.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }
    
    /**
     * Checks conf/security-qntrl.xml against its pair.
     */
    private static void doSecurityQNTRLXMLSHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-qntrl.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_QNTRL_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_QNTRL_XML))
            {
                return;
            }
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"Security-qntrl.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-qntrl.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-qntrl.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }
    
    /**
     * Checks conf/security-appgateway.xml. Because both expected constants are equal, either half
     * of the condition accepts the same single content.
     */
    private static void doSecurityAppGatewayXMLSHA256SumCheck() throws Exception
    {
        String homeDir = PasstrixliteUtil.getSystemProperty("server.dir");
        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-appgateway.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_APPGATEWAY_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_APPGATEWAY_XML))
            {
                return;
            }
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"security-appgateway.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-appgateway.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-appgateway.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }
    
    /**
     * Reads server.dir and server.home through System.getProperty, whereas the other checks use
     * PasstrixliteUtil.getSystemProperty. The resolved directory here therefore follows the JVM
     * system properties directly.
     */
    private static void doSecurityPAM_API_XML_SHA256SumCheck() throws Exception
    {
        String homeDir = System.getProperty("server.dir");
        homeDir = homeDir == null ? System.getProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-pam360-api.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            // Checks conf/security-pam360-api.xml; reached only from the PAM branch.
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_PAM_API_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_PAM_API_XML))
            {
                return;
            }
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"security-pam360-api.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-pam360-api.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-pam360-api.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }
    
    /**
     * Resolves the directory through System.getProperty like the PAM API check, then checks
     * conf/security-pam360-api-templates.xml. It is the last PAM-branch check.
     */
    private static void doSecurityPAM_API_TEMPLATES_XML_SHA256SumCheck() throws Exception
    {
        String homeDir = System.getProperty("server.dir");
        homeDir = homeDir == null ? System.getProperty("server.home") : homeDir;
        String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-pam360-api-templates.xml";
        InputStream fis = null;
        try
        {
            fis = new FileInputStream(securityXMLPath);
            String shaOfXml = DigestUtils.sha256Hex(fis);
            if(shaOfXml.equals(SHA256SUM_DIRECTBUILD_SECURITY_PAM_API_TEMPLATES_XML) || shaOfXml.equals(SHA256SUM_PPMBUILD_SECURITY_PAM_API_TEMPLATES_XML))
            {
                return;
            }
            String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified", new String[]{"security-pam360-api-templates.xml"});
            log.log(Level.SEVERE, errMsg);
            ConsoleOut.println(errMsg);
            throw new Exception(errMsg);
        }
        catch(IOException e)
        {
            ConsoleOut.println("security-pam360-api-templates.xml file not available in " + securityXMLPath);
            e.printStackTrace();
            throw new Exception("security-pam360-api-templates.xml file not available in " + securityXMLPath);
        }
        finally
        {
            safeClose(fis);
        }
    }

    /**
     * Closes the stream if one was opened. A close failure is printed and swallowed, so it never
     * replaces the check's own return or exception.
     */
    private static void safeClose(InputStream fis)
    {
        try
        {
            if(fis != null)
                fis.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same contract for the jar: it tolerates null, and a close error is printed and swallowed.
     */
    private static void safeClose(JarFile jar)
    {
        try
        {
            if(jar != null)
                jar.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs the applicable checks in a fixed order and lets the first failure propagate unchanged;
     * all later checks are skipped. Completing normally means every check that ran found a
     * matching digest.
     */
    public static void doSecurityChecks() throws Exception
    {
        // These calls up to the SCIM templates check run for every edition.
        doSecurityPROPERTIESXMLSHA256SumCheck();
        doSecurityXMLSHA256SumCheck();
        // Exactly one web fragment check runs: the general one here when isPAM() is false, or the
        // PAM one in the block below.
        if(!(FeatureEditionMapper.isPAM()))
            doWebFragmentXMLSHA256SumCheck();
        doSecurityPKIXMLSHA256SumCheck();
        doSecurityAPIXMLSHA256SumCheck();
        doSecurityAPITEMPLATESXMLSHA256SumCheck();
        doSecuritySCIM_API_XML_SHA256SumCheck();
        doSecuritySCIM_API_TEMPLATES_XML_SHA256SumCheck();
        // PAM editions add the PAM web fragment digest and the pam360, AMP, CIEM, AMP API, QNTRL,
        // app gateway and PAM API files.
        if(FeatureEditionMapper.isPAM())
        {
            doPAMWebFragmentXMLSHA256SumCheck();
            doSecurityPAMXMLSHA256SumCheck();
            doSecurityAMPXMLSHA256SumCheck();
            doSecurityCIEMXMLSHA256SumCheck();
            doSecurityAMPAPIXMLSHA256SumCheck();
            doSecurityQNTRLXMLSHA256SumCheck();
            doSecurityAppGatewayXMLSHA256SumCheck();
            doSecurityPAM_API_XML_SHA256SumCheck();
            doSecurityPAM_API_TEMPLATES_XML_SHA256SumCheck();
        }
        // isRAMOnly is tested on its own, not as an else of isPAM. It adds the AMP and AMP API
        // files plus the AMP API templates file, which no other branch checks.
        if(FeatureEditionMapper.isRAMOnly())
        {
            doSecurityAMPXMLSHA256SumCheck();
            doSecurityAMPAPIXMLSHA256SumCheck();
            doSecurityAMP_API_TEMPLATES_XML_SHA256SumCheck();
        }
    }

    /**
     * Returns whatever StateParserGenerator.getEncodedNonceValue produces for this request. No
     * digest constant or check in this class is involved.
     */
    public static String getNonceValue(HttpServletRequest request)
    {
        return StateParserGenerator.getEncodedNonceValue(request);
    }

}
