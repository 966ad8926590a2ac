/*
 * Finds service providers through java.util.ServiceLoader. One method returns the first provider
 * found or throws an error; the other only reports whether any provider exists. Each call builds a
 * fresh loader, so nothing is cached between calls.
 */
package beldetia.sss.screen.util;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceUtil {

	private static final Log log = LogFactory.getLog(ServiceUtil.class);
	
	public static <S> S loadService(Class<S> service)
		throws ServiceConfigurationError {
		
		if (log.isDebugEnabled())
			log.debug("Load service for " + service.getName());
		
		// Uses ServiceLoader.load(Class), which searches with the current thread's context class
		// loader.
		ServiceLoader<S> loader = ServiceLoader.load(service);
		Iterator<S> it = loader.iterator();
		if (!it.hasNext()) {
			if (log.isErrorEnabled())
				log.error("No service found for " + service.getName());
			throw new ServiceConfigurationError("No service found for " 
		        + service.getName());
		}
		
		// When several providers are registered, only the first one the iterator yields is
		// returned; the rest are ignored.
		S ret = it.next();
		if (log.isDebugEnabled())
			log.debug("Service found: " + ret.getClass().getName());
		
		return ret;
	}

	public static <S> boolean isServiceAvailable(Class<S> service)
            throws ServiceConfigurationError {
        
        if (log.isDebugEnabled())
            log.debug("Check service: " + service.getName());
        
        ServiceLoader<S> loader = ServiceLoader.load(service);
        Iterator<S> it = loader.iterator();
        // The iterator's hasNext can itself throw ServiceConfigurationError when a provider
        // configuration is broken.
        if (it.hasNext()) {
            if (log.isDebugEnabled())
                log.debug("Sevice found");
            return true;
        }

        if (log.isDebugEnabled())
            log.debug("Service not found");
        return false;
        
    }

}
