/*
 * Keeps a list of templates, saves and loads each one as a serialized file, and reacts to resource
 * registration events by renaming, dropping or unregistering templates. Events are matched to
 * templates by the name of their target language. Loading replaces each listed template in place
 * with the object read from its file, resolving classes through the plugin's bundle.
 */
package com.velmetia.obf.ast;

import com.velmetia.codegen.util.TemplateConfiguration;
import com.velmetia.obf.config.ConfigItem;
import com.velmetia.obf.config.ConfigSet;
import com.velmetia.ast.Reference;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.obf.resources.ResourceListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TemplateRegistry implements com.velmetia.obf.config.Configurable, ResourceListener {

	public void saveTemplates() {
		for (Template template : getTemplates()) {
			try {
				// The file lives in the working directory and is named after the display name with
				// slashes turned into underscores, so "java/main" becomes "java_main.ser".
				// loadTemplates derives the same name.
				String fileName = (template.getDisplayName() + ".ser").replaceAll("/", "_");
				FileOutputStream fos = new FileOutputStream(fileName);
				try {
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(template);
					oos.close();
				} finally {
					fos.close();
				}
			} catch (IOException i) {
				i.printStackTrace();
			}
		}
		System.out.println();
	}

	public void loadTemplates() {
		for (Template template : getTemplates()) {
			try {
				String fileName = (template.getDisplayName() + ".ser").replaceAll("/", "_");
				FileInputStream fis = new FileInputStream(fileName);
				try {
					BundleObjectInputStream ois = new BundleObjectInputStream(fis);
					
					// The bundle must be registered before readObject so that classes from it can
					// be resolved.
					addDefaultBundle(ois);
					
					Template t = (Template) ois.readObject();
					// The target language is not taken from the file but copied from the template
					// being replaced.
					t.setTargetLanguage(template.getTargetLanguage());
					// Setting by index keeps the list's order and size unchanged while the loop
					// runs.
					templates.set(templates.indexOf(template), t);
					ois.close();
				} finally {
					fis.close();
				}
			} catch (IOException i) {
				i.printStackTrace();
			} catch (ClassNotFoundException c) {
				c.printStackTrace();
			} catch (RestoreException r) {
				r.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		System.out.println();
	}
	
	/**
	 * Applies the template files of a configuration. This registry has no configuration of its
	 * own, so there is nothing to apply.
	 */
	public void addDefaultBundle(TemplateConfiguration<ConfigItem> configuration) {
	}

	protected void addDefaultBundle(BundleObjectInputStream ois) {
		ois.addBundle(com.velmetia.adapters.ReversePlugin.getInstance().getBundle());
	}

	public boolean isMultiLanguage() {
		return false;
	}

	public ConfigSet getType() {
		return ConfigSet.TEMPLATES;
	}

	public void setObserver(TemplateConfiguration<ConfigItem> observer) {
	}

	public void reset() {
	}

	@Override
	public void onRegistered(String newName, String oldName) {
		// The lookup matches oldName against target language names. If a template is found and
		// newName is null, it is reset and dropped. If it is found under a different name, it is
		// renamed and its layout cleared. If none is found, addTemplate is called, which in this
		// class throws UnsupportedOperationException.
		Template template = findTemplate(oldName);
		if (template != null) {
			if (newName == null) {
				template.reset();
				dropTemplate(template);
			} else {
				String name = template.getName();
				if (!(name != null && name.equals(newName))) {
					template.setName(newName);
					template.setLayout((Reference)null);
				}
			}
		} else {
			addTemplate(oldName, newName);
		}
	}

	protected void addTemplate(String oldName, String newName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onUnregistered(String name) {
		removeTemplateByName(name);
	}

	private void removeTemplateByName(String targetLanguageId) {
		Template template = findTemplate(targetLanguageId);
		if (template != null) {
			unregisterTemplate(template);
		}
	}

	private void unregisterTemplate(Template template) {
		// Logs the template's target language, then clears the template from the operation
		// runner's tracker store. The template stays in this registry's list.
		com.velmetia.obf.reporting.ErrorReporter.getInstance().log(com.velmetia.obf.messages.LogMessage.REGISTERED_TEMPLATES_FOR_LANGUAGE,
				new Object[]{template.getTargetLanguage()});

		com.velmetia.adapters.ReversePlugin
				.getInstance().getOperationRunner().getTracker().getStore()
				.clearEntity(template, true);
	}

	private Template findTemplate(String name) {
		for (Template candidate : getTemplates()) {
			if (name.equals(candidate.getTargetLanguage().getName())) {
				return candidate;
			}
		}
		return null;
	}

	public void unregisterAll() {
		for (Template template : getTemplates()) {
			unregisterTemplate(template);
		}
	}

	// fields
	private List<Template> templates;
	private boolean active = false;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void registerTemplate(Template template) {
		if (this.templates == null) {
			this.templates = new ArrayList<Template>();
		}

		this.templates.add(template);
	}

	public void dropTemplate(Template template) {
		if (this.templates != null) {
			this.templates.remove(template);
		}
	}

	/**
	 * The templates that no other template includes; parsing starts with them.
	 */
	public List<Template> getEntryTemplates() {
		List<Template> entryTemplates = new ArrayList<Template>();
		for (Template template : getTemplates()) {
			if (isEntryTemplate(template)) {
				entryTemplates.add(template);
			}
		}
		return entryTemplates;
	}

	/**
	 * Whether no other template includes the template: its calls of itself (a recursion) do not
	 * count.
	 */
	public static boolean isEntryTemplate(Template template) {
		boolean included = false;
		// The |= keeps scanning every entry. With no entries, or with two that both resolve to the
		// template itself, included stays false and the result is true. A single entry resolving
		// elsewhere makes it false.
		for (Iterator<MacroInvocation> entries = template.entryIterator(); entries.hasNext();)
			included |= entries.next().findLanguage() != template;
		return !included;
	}

	public List<Template> getTemplates() {
		// Before the first registerTemplate there is no list, so an immutable empty list is
		// returned. After that, the live list itself is returned.
		if (this.templates == null)
			return Collections.emptyList();
		else
			return this.templates;
	}
}
