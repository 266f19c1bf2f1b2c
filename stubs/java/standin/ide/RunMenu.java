// Run-configuration menu of the IDE stand-in: edit a configuration of a registered type, or run it.
package standin.ide;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Builds a popup with an Edit and a Run item for each type; both items share one template
 * configuration made when the button is built, so dialog edits carry into later runs.
 */
class RunMenu {
    static JButton button(Project project, List<ConfigurationType> types) {
        JPopupMenu menu = new JPopupMenu();
        for (ConfigurationType type : types) {
            // Only the first factory of each type is used, whereas the IntelliJ Platform offers
            // every factory of a type.
            RunConfiguration configuration = type.getConfigurationFactories()[0].createTemplateConfiguration(project);
            menu.add(new JMenuItem("Edit " + type.getDisplayName() + "...")).addActionListener(e -> edit(configuration));
            menu.add(new JMenuItem("Run " + type.getDisplayName())).addActionListener(e -> run(project, configuration));
        }
        JButton button = new JButton("Run Configurations");
        button.addActionListener(e -> menu.show(button, 0, button.getHeight()));
        return button;
    }

    /**
     * Shows the configuration's editor in a dialog: reset from the configuration, apply to it on OK.
     */
    @SuppressWarnings("unchecked")
    static void edit(RunConfiguration configuration) {
        SettingsEditor<RunConfiguration> editor = (SettingsEditor<RunConfiguration>) configuration.getConfigurationEditor();
        editor.resetFrom(configuration);
        if (JOptionPane.showConfirmDialog(null, editor.getComponent(), configuration.getName(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            try {
                editor.applyTo(configuration);
            } catch (ConfigurationException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        editor.dispose();
    }

    /**
     * Runs getState(..).execute(..) and shows the returned console in the bottom "Run" tool window.
     */
    static void run(Project project, RunConfiguration configuration) {
        Executor executor = new Executor();
        ProgramRunner runner = new ProgramRunner() {
        };
        try {
            RunProfileState state = configuration.getState(executor,
                    new ExecutionEnvironment(executor, runner, configuration));
            ExecutionResult result = state == null ? null : state.execute(executor, runner);
            if (result != null && result.getExecutionConsole() != null) {
                ToolWindow window = ToolWindowManager.getInstance(project).registerToolWindow("Run", true,
                        ToolWindowAnchor.BOTTOM);
                ContentManager contentManager = window.getContentManager();
                Content content = contentManager.getFactory()
                        .createContent(result.getExecutionConsole().getComponent(), configuration.getName(), false);
                contentManager.addContent(content);
                contentManager.setSelectedContent(content);
                window.show(null);
            }
        } catch (ExecutionException ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Run", JOptionPane.ERROR_MESSAGE);
        }
    }
}
