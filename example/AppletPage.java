// Does the web page's part for the two applets: the Java check, then the launch
// of a remote program, its password encrypted as the page's server does.
// Arguments: user domain password prog_name url_encoded_path server gateway
import com.tordaria.util.PluginTest;
import com.tordaria.util.TordaRiaClientApplet;
import com.tordaria.util.TripleDESImpl;

public class AppletPage
{
	public static void main(String[] args) throws Exception
	{
		new PluginTest().start();

		String key = args[1] + '*' + args[0];
		String password = new TripleDESImpl(key, key).encrypt(args[2]);

		// the stand-in host shows Windows to the applet alone
		String osName = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		TordaRiaClientApplet applet = new TordaRiaClientApplet();
		applet.init();
		System.setProperty("os.name", osName);

		System.out.println(applet.runRDP(args[0], args[1], password, args[3], args[4], args[5], args[6]));
	}
}
