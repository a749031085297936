/*
 * Lets the user pick a generator language, a code-style stereotype and the Xpand template
 * definitions to refine, and returns the choice as a ProfileConfig. The constructor fixes the
 * mode. With a ProjectInfo, the page also asks for a new style name and a style to refine, and
 * stays incomplete until the name is valid. With a StyleSource, the stereotype comes from that
 * source. Changes to the language, the style or the grouping radios call refreshTemplates, which
 * gives the checkbox tree a new StereotypeNode root. The page must belong to a BaseNewWizard,
 * because the helper comes from a cast of getWizard().
 */
package com.velmetia.obf.wizard;

import com.velmetia.metadata.ProfileConfig;
import com.velmetia.metadata.ProjectInfo;
import com.velmetia.metadata.impl.ProfileConfigImpl;
import com.velmetia.codegen.ui.editors.CodegenUiPlugin;
import com.velmetia.codegen.ui.editors.StereotypeCache;
import com.velmetia.obf.tree.DecoratedLabelProvider;
import com.velmetia.obf.tree.TreeNodeContentProvider;
import com.velmetia.obf.template.CheckStateHandler;
import com.velmetia.obf.template.StereotypeNode;
import com.velmetia.obf.template.TemplateLabelProvider;
import com.velmetia.obf.template.XpandTemplate;
import com.velmetia.templateworkbench.wizard.BaseNewWizard;
import com.velmetia.profile.style.StyleProfileHelper;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelSet;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Page that allows the selection of a language and CodeStyle from which redefined templates are created.
 * 
 */
public class RedefineTemplatesPage extends WizardPage {

    private static final String PAGE_NAME = "RedefineTemplatesPage";

    /**
     * Supplies the combo's elements: a ModelSet input yields every stereotype in the plugin's
     * stereotype cache, and any other input yields null.
     */
    private static final class ElementContentProvider implements IStructuredContentProvider {

        public Object[] getElements(Object input) {
            if (input instanceof ModelSet) {
                return CodegenUiPlugin.getDefault().getStereotypeCache()
                                                                                  .getAllStereotypes().toArray();
            }
            return null;
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    private static final class StereotypeLabelProvider extends BaseLabelProvider
            implements ILabelProvider {

        /**
         * Formats a stereotype as its display name followed by its qualified name, so Compact and
         * Styles::Compact give Compact (Styles::Compact ). Any other element throws
         * IllegalArgumentException.
         */
        public String getText(Object element) {
            if (!(element instanceof Stereotype)) {
                throw new IllegalArgumentException("Stereotype required");
            }
            Stereotype s = (Stereotype) element;
            StringBuilder builder = new StringBuilder();
            builder.append(StereotypeCache.getDisplayName(s));
            builder.append(" (");
            builder.append(s.getQualifiedName());
            builder.append(" )");
            return builder.toString();
        }

        /**
         * No icon is shown for stereotypes.
         */
        public Image getImage(Object element) {
            return null;
        }
    }

    /**
     * Exactly one of styleSource and projectPage is non-null, as set by the constructor.
     */
    private final StyleSource styleSource;

    private final ProjectInfo projectPage;

    /**
     * True in project mode. It decides which controls are built and where getStyle and
     * createResult take the style from.
     */
    private final boolean fromProject;

    private Combo languageCombo;

    private Text styleNameText;

    /**
     * True while the style name should follow the project name.
     */
    private boolean autoName = true;

    private ComboViewer styleCombo;

    private CheckboxTreeViewer templateTree;

    /**
     * Grouping mode passed to each new StereotypeNode; createTemplateControls starts it at 1.
     */
    private int groupMode;

    private Button copyBodyButton;

    public RedefineTemplatesPage(ProjectInfo projectPage) {
        this(projectPage, null);
    }

    public RedefineTemplatesPage(StyleSource styleSource) {
        this(null, styleSource);
    }

    /**
     * A non-null projectPage selects project mode and ignores styleSource. With both null there is
     * no mode, so the constructor throws IllegalArgumentException.
     */
    private RedefineTemplatesPage(ProjectInfo projectPage, StyleSource styleSource) {
        super(PAGE_NAME);
        if (projectPage != null) {
            this.projectPage = projectPage;
            this.styleSource = null;
            fromProject = true;
            setTitle("Configure CodeStyle and set-up first templates");
            // Project mode starts incomplete because the style name is still empty.
            setPageComplete(false);
        } else if (styleSource != null) {
            this.projectPage = null;
            this.styleSource = styleSource;
            fromProject = false;
            setTitle("Choose templates to refine");
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Only project mode has a style name field, so the style-source mode skips this block.
        if (fromProject && visible) {
            if (autoName) {
                String newName = projectPage.getProjectName();
                // Keeps the part after the last non-word character without lowercasing it, so
                // my.tools.Dsl gives Dsl.
                newName = newName.replaceAll("^.*\\W", "");
                styleNameText.setText(newName);
                // setText fired the modify listener, which cleared autoName and validated the
                // name. Setting autoName back keeps the name following the project name on later
                // showings.
                autoName = true;
            } else {
                // Once the user has typed a name, showing the page again keeps that name and only
                // focuses the field.
                styleNameText.setFocus();
            }
        }
    }

    public void createControl(Composite parent) {
        Composite control = new Composite(parent, SWT.NONE);
        control.setLayout(new GridLayout(2, false));
        GridDataFactory.fillDefaults().applyTo(control);

        // Language controls come before the template controls because refreshTemplates runs at the
        // end of createTemplateControls. It reads languageCombo, and in project mode also
        // styleCombo.
        createLanguageControls(control);
        if (fromProject) {
            createStyleNameControls(control);
            createStyleControls(control);
        }
        createTemplateControls(control);
        createCopyControls(control);

        setControl(control);
        setErrorMessage(null);
        setMessage(null);
        Dialog.applyDialogFont(control);
        if (fromProject) {
            setPageComplete(false);
        }
    }

    private void createLanguageControls(Composite control) {
        new Label(control, SWT.NONE).setText("Language: ");
        languageCombo = new Combo(control, SWT.READ_ONLY);
        // javaIndex records the last item whose name equals java, ignoring case; it stays -1 when
        // there is none.
        int javaIndex = -1;
        for (String language : StereotypeCache.getGeneratorNames(true)) {
            languageCombo.add(language);
            if (language.equalsIgnoreCase("java")) {
                javaIndex = languageCombo.getItemCount() - 1;
            }
        }
        languageCombo.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                if (languageCombo.getSelectionIndex() > -1) {
                    refreshTemplates();
                }
            }
        });

        // Preselects Java when it is offered. Otherwise no language is selected, getLanguageName
        // returns null, and the tree stays empty until the user picks one.
        if (javaIndex > -1) {
            languageCombo.select(javaIndex);
        }
        GridDataFactory.fillDefaults().grab(true, false).applyTo(languageCombo);
    }

    private void createStyleNameControls(Composite control) {
        new Label(control, SWT.NONE).setText("New CodeStyle name: ");
        styleNameText = new Text(control, SWT.BORDER);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(styleNameText);
        styleNameText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                autoName = false;
                String name = styleNameText.getText();
                setErrorMessage(null);
                setMessage(null);
                // An empty name blocks the page silently. Anything outside letters, digits and
                // underscores, such as my style, shows an error-level message.
                if (name == null || name.length() == 0) {
                    setPageComplete(false);
                } else if (!Pattern.compile("\\w+").matcher(name).matches()) {
                    setMessage("The style name must not contain special characters or spaces", ERROR);
                    setPageComplete(false);
                } else {
                    setPageComplete(true);
                }
            }
        });
        styleNameText.setToolTipText("Name of the new code style, must not contain special characters or spaces");
    }

    private void createStyleControls(Composite control) {
        new Label(control, SWT.NONE).setText("CodeStyle to refine: ");
        styleCombo = new ComboViewer(control, SWT.READ_ONLY);
        styleCombo.setContentProvider(new ElementContentProvider());
        styleCombo.setLabelProvider(new StereotypeLabelProvider());
        // The manager service is the viewer input; ElementContentProvider lists stereotypes only
        // if that service is a ModelSet.
        styleCombo.setInput(UmlLabPlugin.getInstance().getManagerService());
        // The page must already be in a BaseNewWizard, since this runs from createControl through
        // getWizard().
        BaseNewWizard wizard = (BaseNewWizard) getWizard();
        StyleProfileHelper helper = wizard.getHelper();
        // The helper's styled-element stereotype is the initial choice. The listener is added
        // afterwards, so this selection does not call refreshTemplates before templateTree exists.
        styleCombo.setSelection(new StructuredSelection(helper.findStyledElementStereotype()));
        styleCombo.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                refreshTemplates();
            }
        });
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).applyTo(styleCombo.getControl());
    }

    private void createTemplateControls(Composite control) {
        Label templateLabel = new Label(control, SWT.NONE);
        templateLabel.setText("Refinable templates: ");
        GridDataFactory.swtDefaults().span(2, 1).align(SWT.BEGINNING, SWT.END).applyTo(templateLabel);
        templateTree = new CheckboxTreeViewer(control, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        templateTree
                .setLabelProvider(new DecoratedLabelProvider(new TemplateLabelProvider()));
        templateTree.setContentProvider(new TreeNodeContentProvider());
        GridDataFactory.fillDefaults().span(2, 1).grab(true, true).applyTo(templateTree.getControl());
        templateTree.addCheckStateListener(new CheckStateHandler());
        Group settings = new Group(control, SWT.NONE);
        settings.setLayout(new RowLayout(SWT.HORIZONTAL));
        // Both the radio being deselected and the one being selected receive widgetSelected. Only
        // the newly selected one updates groupMode, read from its Integer data, and refreshes the
        // tree.
        SelectionAdapter l = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Button button = ((Button) e.getSource());
                if (button.getSelection()) {
                    groupMode = ((Integer) button.getData()).intValue();
                    refreshTemplates();
                }
            }
        };
        // grouping modes: 1 = by template file, 2 = by target type, 3 = both
        new Label(settings, SWT.NONE).setText("Group by: ");
        Button fileRadio = new Button(settings, SWT.RADIO);
        fileRadio.setText("Template file");
        // Matches the file radio, which is selected at start; setSelection on a button sends no
        // selection event, so the value is set here directly.
        groupMode = 1;
        fileRadio.setData(1);
        fileRadio.addSelectionListener(l);
        fileRadio.setSelection(true);
        Button typeRadio = new Button(settings, SWT.RADIO);
        typeRadio.setText("Target type");
        typeRadio.addSelectionListener(l);
        typeRadio.setData(2);
        Button bothRadio = new Button(settings, SWT.RADIO);
        bothRadio.setText("Both");
        bothRadio.addSelectionListener(l);
        bothRadio.setData(3);
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(settings);
        // Fills the tree once with the initial language, style and grouping mode.
        refreshTemplates();
    }

    private void createCopyControls(Composite control) {
        this.copyBodyButton = new Button(control, SWT.CHECK);
        copyBodyButton.setText("Copy template body");
        // Starts checked, so createResult passes true for copyContents unless the user clears it.
        copyBodyButton.setSelection(true);
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(copyBodyButton);
    }

    private void refreshTemplates() {
        BaseNewWizard wizard = (BaseNewWizard) getWizard();
        StyleProfileHelper helper = wizard.getHelper();
        String language = getLanguageName();
        Stereotype style = getStyle();
        // Without a selected language or style, the tree keeps its previous input. Otherwise it
        // gets a new root: for example, java, the chosen style and mode 2 build a StereotypeNode
        // grouped by target type.
        if (language != null && style != null) {
            StereotypeNode styleNode =
                    new StereotypeNode(language, style, helper, groupMode);
            templateTree.setInput(styleNode);
            templateTree.refresh();
        }
    }

    private String getLanguageName() {
        int itemIndex = languageCombo.getSelectionIndex();
        if (itemIndex > -1) {
            return languageCombo.getItem(itemIndex);
        }
        return null;
    }

    private Stereotype getStyle() {
        // Project mode maps the combo index back to the viewer's element; the style-source mode
        // asks the source on every call.
        if (fromProject) {
            int selIndex = styleCombo.getCombo().getSelectionIndex();
            if (selIndex > -1) {
                return (Stereotype) styleCombo.getElementAt(selIndex);
            }
            return null;
        } else {
            return styleSource.getStereotype();
        }
    }

    private XpandDefinition[] getCheckedDefinitions() {
        Object[] checkedElements = templateTree.getCheckedElements();
        List<XpandDefinition> selected = new ArrayList<XpandDefinition>();
        // Checked elements of other types are skipped, and nothing checked yields an empty array.
        for (Object o : checkedElements) {
            if (o instanceof XpandTemplate) {
                selected.add(((XpandTemplate) o).getDefinition());
            }
        }
        return selected.toArray(new XpandDefinition[selected.size()]);
    }

    private boolean isCopyContents() {
        return copyBodyButton.getSelection();
    }

    public ProfileConfig createResult() {
        String language = getLanguageName();
        XpandDefinition[] definitions = getCheckedDefinitions();
        boolean copyContents = isCopyContents();
        // Project mode passes the typed style name and the combo's stereotype; the style-source
        // mode passes the source itself. The language is null when none is selected.
        if (fromProject) {
            String styleName = styleNameText.getText();
            Stereotype style = getStyle();
            return new ProfileConfigImpl(styleName, language, style, definitions, copyContents);
        } else {
            return new ProfileConfigImpl(styleSource, language, definitions, copyContents);
        }

    }

    /**
     * Supplies the stereotype to refine and the style name when the page is built without a
     * project.
     */
    public static interface StyleSource {
        public Stereotype getStereotype();

        public String getStyleName();
    }
}
