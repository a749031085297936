package com.velmetia.obf.constraints;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashMap;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Lazy implementation of a registry for loggers. A logger is only created when it is first
 * requested for a class.
 *
 */
public class LoggerRegistry
{
	private FHashMap loggersByClass;

	private static LoggerRegistry instance;


	private LoggerRegistry()
	{
	}


	public static LoggerRegistry getInstance()
	{
		if (instance != null) return instance;
		return instance = new LoggerRegistry();
	}


	public boolean isEnabledFor(Class<?> c, Level p)
	{
		// Creates and registers the logger as a side effect if the class had none.
		Logger logger = getOrCreateLogger(c);
		return logger.isEnabledFor(p);
	}


	public void debug(Class<?> c, String msg)
	{
		Logger logger = getOrCreateLogger(c);

		if (logger != null) logger.debug(msg);
	}


	public void info(Class<?> c, String msg)
	{
		Logger logger = getOrCreateLogger(c);

		if (logger != null) logger.info(msg);
	}


	public void error(Class<?> c, String msg)
	{
		Logger logger = getOrCreateLogger(c);
		if (logger != null) logger.error(msg);
	}


	public void errorWithCause(Class<?> c, String msg, Throwable cause)
	{
		Logger logger = getOrCreateLogger(c);
		if (logger != null) logger.error(msg, cause);
	}


	public void warn(Class<?> c, String msg)
	{
		Logger logger = getOrCreateLogger(c);
		if (logger != null) logger.warn(msg);
	}


	/**
	 * A class registered with a null logger counts as unregistered and gets a fresh
	 * Logger.getLogger instance, replacing the null.
	 */
	private Logger getOrCreateLogger(Class<?> clazz)
	{
		Logger logger;

		// set true if a registered logger instance was found
		boolean exists = false;

		// either lookup or create new
		if ((logger = findLogger(clazz)) != null) exists = true;

		if (!exists)
		{
			logger = Logger.getLogger(clazz);
			register(clazz, logger);
		}

		return logger;
	}


	/**
	 * Removes all registrations of a given logger. Loop complexity is linear to
	 * number of entries in the map.
	 * @return true if the logger was found (and removed)
	 */
	public boolean removeLoggerInstance(Logger impl)
	{
		if (loggersByClass == null) return false;
		boolean removed = false;

		for (Iterator iter = entryIterator(); iter.hasNext();)
		{
			Map.Entry<Class<?>, Logger> elem = (Map.Entry<Class<?>, Logger>) iter.next();
			if (elem.getValue() == impl)
			{
				iter.remove();
				removed = true;

				// continue removing further matches
			}
		}

		return removed;
	}


	public void clear()
	{
		if (loggersByClass != null && loggersByClass.size() > 0)
		{
			loggersByClass.clear();
		}
	}


	public boolean containsLoggerInstance(Logger impl)
	{
		if (loggersByClass == null || !loggersByClass.containsValue(impl)) return false;
		return true;
	}


	/**
	 * Returns an iterator over a logger collection. The iterator is empty if no loggers were
	 * registered.
	 */
	public Iterator loggerIterator()
	{
		return loggersByClass == null ? FEmptyIterator.get() : loggersByClass.values().iterator();
	}


	public int loggerCount()
	{
		return loggersByClass == null ? 0 : loggersByClass.size();
	}


	public boolean containsClass(Class<?> okey)
	{
		if (loggersByClass == null || !loggersByClass.containsKey(okey)) return false;
		return true;
	}


	/**
	 * Returns an iterator over a collection of all logger types. The iterator is empty if no
	 * loggers were registered.
	 */
	public Iterator classIterator()
	{
		return loggersByClass == null ? FEmptyIterator.get() : loggersByClass.keySet().iterator();
	}


	/**
	 * Returns an iterator over a collection of all logger type entries. The iterator is empty if no
	 * loggers were registered.
	 */
	public Iterator entryIterator()
	{
		return loggersByClass == null ? FEmptyIterator.get() : loggersByClass.entrySet().iterator();
	}


	public boolean isRegistered(Class<?> okey, Logger ol)
	{
		// && binds tighter than ||. With ol null, a class mapped to null gives true, while an
		// absent class gives false.
		if (loggersByClass == null || ol == null && !loggersByClass.containsKey(okey)
				|| loggersByClass.get(okey) != ol) return false;
		return true;
	}


	public boolean register(Class<?> oc, Logger o)
	{
		boolean changed = false;
		if (loggersByClass == null)
		{
			// lazy initializing
			loggersByClass = new FHashMap();
		}

		// Identity comparison of the previous value. Registering a new class gives true unless o
		// is null, and re-registering the same logger gives false.
		if (loggersByClass.put(oc, o) != o) changed = true;

		return changed;
	}


	public boolean registerEntry(Map.Entry<Class<?>, Logger> entry)
	{
		return register(entry.getKey(), entry.getValue());
	}


	public boolean removeLoggerFor(Class<?> oc, Logger l)
	{
		if (loggersByClass == null) return false;
		boolean removed = false;

		Logger logger = (Logger) loggersByClass.get(oc);
		// Identity comparison. With l null and the class absent, the containsKey check below keeps
		// removed false.
		if (logger != l) return false;

		if (logger != null || loggersByClass.containsKey(oc))
		{
			loggersByClass.remove(oc);
			removed = true;
		}

		return removed;
	}


	public boolean removeClass(Class<?> oc)
	{
		if (loggersByClass == null) return false;
		boolean removed = false;

		if (removed = loggersByClass.containsKey(oc))
		{
			loggersByClass.remove(oc);
		}

		return removed;
	}


	public Logger findLogger(Class<?> oc)
	{
		return loggersByClass == null ? null : (Logger) loggersByClass.get(oc);
	}


	/**
	 * resets all loggers that are currently registered
	 */
	public void reset()
	{
		// Only drops the registrations. The log4j loggers keep their configuration, and the next
		// request registers Logger.getLogger again.
		clear();
	}
}
