import java.util.Map;

import org.eclipse.acceleo.module.samsarasoftware.main.Util;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Saves an XMI or .ecore file encrypted with Util as Resource.OPTION_CIPHER, or loads such a file and saves it plain:
 * java -cp "target/*" example/CipherExample.java encrypt|decrypt KEY IN OUT
 */
public class CipherExample {
	public static void main(String[] args) throws Exception {
		Map<String, Util> cipher = Map.of(Resource.OPTION_CIPHER, new Util(args[1].getBytes("UTF-8")));
		boolean encrypt = args[0].equals("encrypt");
		Resource resource = new XMIResourceImpl(URI.createFileURI(args[2]));
		resource.load(encrypt ? null : cipher);
		resource.setURI(URI.createFileURI(args[3]));
		resource.save(encrypt ? cipher : null);
	}
}
