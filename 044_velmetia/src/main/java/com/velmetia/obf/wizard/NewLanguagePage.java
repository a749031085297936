/*
 * Collects the name of a new language and a code-style checkbox on a wizard page, and returns them
 * as a LanguageInfo. The name field is prefilled from the project page's project name when the
 * page is first shown. Every edit reruns validateName, which decides whether the page is complete.
 * getValue and createResult read the current widget values, so createControl must have run first.
 */
package com.velmetia.obf.wizard;

import java.util.regex.Pattern;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.velmetia.metadata.LanguageInfo;
import com.velmetia.metadata.ProjectInfo;
import com.velmetia.metadata.impl.LanguageInfoImpl;

/**
 * Wizard page that takes the name of the new language and whether code style support is added.
 * 
 */
public class NewLanguagePage extends WizardPage implements LanguageInfo {

    public static final String NAME = "NewLanguagePage";

    private static final String TITLE = "Language settings";

    /**
     * Source of the project name used to prefill the language name.
     */
    private final ProjectInfo projectPage;

    private Text nameText;

    private Button addStyleButton;

    /**
     * Stays true until the name field first changes. The setText in setVisible also fires the
     * modify listener, so prefilling happens only on the first showing.
     */
    private boolean autoName = true;

    public NewLanguagePage(ProjectInfo projectPage) {
        super(NAME);
        this.projectPage = projectPage;
    }

    public void createControl(Composite parent) {
        Composite control = new Composite(parent, SWT.NONE);
        control.setLayout(new GridLayout(2, false));
        GridDataFactory.fillDefaults().applyTo(control);

        createNameControls(control);
        createStyleControls(control);

        setControl(control);
        setTitle(TITLE);
        // Starts incomplete; the page becomes complete only when validateName accepts a non-empty
        // name.
        setPageComplete(false);
    }

    private void createNameControls(Composite control) {
        new Label(control, SWT.NONE).setText("Language name: ");
        nameText = new Text(control, SWT.BORDER);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(nameText);
        nameText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                autoName = false;
                validateName();
            }
        });
        nameText.setToolTipText("Name of the new language, must not contain special characters or spaces");
    }

    private void createStyleControls(Composite control) {
        addStyleButton = new Button(control, SWT.CHECK);
        GridDataFactory.swtDefaults().indent(10, 10).applyTo(addStyleButton);
        addStyleButton.setText("Add code style support");
        addStyleButton.setSelection(true);
        addStyleButton.setToolTipText("Prepare code templates to respect code style selection");
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            if (autoName) {
                String newName = projectPage.getProjectName();
                // Removes everything up to and including the last non-word character and
                // lowercases the rest, so my.tools.Dsl becomes dsl; a name without such a
                // character is only lowercased.
                newName = newName.replaceAll("^.*\\W", "").toLowerCase();
                nameText.setText(newName);
            }
            nameText.setFocus();
        }
    }

    void validateName() {
        String name = nameText.getText();
        setErrorMessage(null);
        setMessage(null);
        // An empty name blocks the page without showing any message.
        if (name == null || name.length() == 0) {
            setPageComplete(false);
        } else if (!Pattern.compile("\\w+").matcher(name).matches()) {
            setMessage("The language name must not contain special characters or spaces", ERROR);
            setPageComplete(false);
        } else {
            setPageComplete(true);
        }
    }

    /**
     * Builds a LanguageInfoImpl from the current text and checkbox state as plain values, so later
     * edits in the page do not change the returned object.
     */
    public LanguageInfo createResult() {
        return new LanguageInfoImpl(getLanguageName(), isEnabled());

    }

    @Override
    public String getLanguageName() {
        return nameText.getText();
    }

    @Override
    public boolean isEnabled() {
        return addStyleButton.getSelection();
    }

    @Override
    public LanguageInfo getValue() {
        return createResult();
    }

}
