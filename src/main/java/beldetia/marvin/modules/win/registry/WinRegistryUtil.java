/*
 * Reads and writes Windows registry values through a COM object reached with JACOB's Dispatch,
 * after the base class sets up an architecture-specific native library in a dotfile directory. The
 * constructor creates the COM object, registering the DLL with regsvr32 once if the first creation
 * fails; a failure there or in library setup clears the usable flag. Callers open a key, then get
 * or put values, then close. Once the object is unusable every call returns at once, and reads
 * then yield 0 or the empty string. A COM error in a read falls back to the default, and errors in
 * open and the put methods are ignored.
 */
package beldetia.marvin.modules.win.registry;

import beldetia.marvin.modules.win.NativeWindowsLibrary;
import beldetia.util.DotfileUtil;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;
import java.io.IOException;

public class WinRegistryUtil extends NativeWindowsLibrary implements RegistryUtil {

	private static final File DLLDIR = DotfileUtil.getDotFile("lib/registry");
	private static final String LIBNAME = "registry_lib_%arch%.dll";
	private static final String JARNAME = "registry/cxnregistry-%arch%.jar";
	
	/**
	 * Starts true and is cleared by initializationFailed, by a failed COM creation or
	 * registration, or by an error in close; nothing sets it back to true.
	 */
	private boolean usable = true;
	
	private Dispatch winObject;
	
	public WinRegistryUtil() {
		super(LIBNAME, JARNAME, DLLDIR);
		// If native library setup already left this object unusable, no COM object is created and
		// winObject stays null.
		if (!isUsable()) {
			return;
		}
		try {
			winObject = new Dispatch("CXNRegistryLib.RegistryHelper");
		} catch (Throwable t) {
			// the COM component may not be registered yet: register it and retry
			final ProcessBuilder registerProcess = new ProcessBuilder("regsvr32", "/s", dllPath);
			// waitFor blocks until regsvr32 exits so that the second Dispatch can see the
			// registration; the exit code is not checked, so only a second creation failure or a
			// failure to start regsvr32 marks the object unusable.
			try {
				registerProcess.start().waitFor();
				winObject = new Dispatch("CXNRegistryLib.RegistryHelper");
			} catch (IOException e) {
				usable = false;
			} catch (InterruptedException e) {
				usable = false;
			} catch (Throwable e) {
				usable = false;
			}
		}
	}
	
	@Override
	protected void initializationFailed() {
		usable = false;
	}
	
	@Override
	public boolean isUsable() {
		return usable;
	}

	public void close() {
		if (!isUsable()) {
			return;
		}
		try {
			Dispatch.call(winObject, "Close");
		} catch (Throwable t) {
			usable = false;
		}
	}

	public long getLongValue(String subKey, long defaultValue) {
		if (!isUsable()) {
			// When unusable this returns 0 even if defaultValue is nonzero.
			return 0;
		}
		Variant result = null;
		long value = defaultValue;
		try {
			result = Dispatch.call(winObject, "GetLongValue", subKey, Long.valueOf(defaultValue));
			if (null != result && !result.isNull()) {
				// 20 is the VT_I8 variant type for a 64-bit integer; a 32-bit VariantInt result is
				// widened, and any other type leaves the default.
				if (result.getvt() == 20) { // VT_I8
					value = result.getLong();
				} else if (result.getvt() == Variant.VariantInt) {
					value = result.getInt();
				}
			}
		} catch (Throwable t) {
			return value;
		} finally {
			// The Variant is released on every path, including the return from the catch block,
			// because finally runs before that return completes.
			if (null != result) {
				result.safeRelease();
				result = null;
			}
		}
		return value;
	}

	public long getLongValue(String subKey) {
		return getLongValue(subKey, 0);
	}

	public String getStringValue(String subKey, String defaultValue) {
		if (!isUsable()) {
			return "";
		}
		Variant result = null;
		String value = defaultValue;
		try {
			result = Dispatch.call(winObject, "GetStringValue", subKey, defaultValue);
			if (null != result && !result.isNull()) {
				value = result.getString();
			}
		} catch (Throwable t) {
			return value;
		} finally {
			if (null != result) {
				result.safeRelease();
				result = null;
			}
		}
		return value;
	}

	public String getStringValue(String subKey) {
		return getStringValue(subKey, "");
	}

	public void open(int hKey, String keyPath, boolean writable) {
		if (!isUsable()) {
			return;
		}
		try {
			Dispatch.call(winObject, "open", Integer.valueOf(hKey), keyPath, Boolean.valueOf(writable));
		} catch (Throwable t) {
		}
	}

	public void putLongValue(String subKey, long nValue) {
		if (!isUsable()) {
			return;
		}
		try {
			Dispatch.call(winObject, "PutLongValue", subKey, Long.valueOf(nValue));
		} catch (Throwable t) {
		}
	}

	public void putStringValue(String subKey, String nValue) {
		if (!isUsable()) {
			return;
		}
		try {
			Dispatch.call(winObject, "PutStringValue", subKey, nValue);
		} catch (Throwable t) {
		}
	}
}
