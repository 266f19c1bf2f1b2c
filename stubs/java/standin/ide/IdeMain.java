// Start class of the IDE stand-in: loads META-INF/plugin.xml and opens a project folder in a frame.
package standin.ide;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.ide.DataManager;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Boots at most once, in a fixed order (application services, then actions, run configuration
 * types and tool window entries kept in static lists, then application components), and reuses
 * those lists when each project is opened on the Swing event thread.
 */
public class IdeMain {
    private static final List<String> ACTION_IDS = new ArrayList<>();
    private static final List<Element> TOOL_WINDOWS = new ArrayList<>();
    private static final List<ConfigurationType> CONFIGURATION_TYPES = new ArrayList<>();
    private static boolean booted;

    public static void main(String[] args) throws Exception {
        boot();
        openProject(new File(args.length > 0 ? args[0] : "."));
    }

    /**
     * Registers the services and actions of plugin.xml, then creates the application components.
     */
    public static synchronized void boot() throws Exception {
        if (booted) {
            return;
        }
        booted = true;
        Document doc;
        try (InputStream in = IdeMain.class.getResourceAsStream("/META-INF/plugin.xml")) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Application application = ApplicationManager.getApplication();
        for (Element e : elements(doc, "//extensions/applicationService")) {
            String impl = e.getAttribute("serviceImplementation");
            String api = e.getAttribute("serviceInterface");
            application.registerService(Class.forName(api.isEmpty() ? impl : api), Class.forName(impl));
        }
        for (Element e : elements(doc, "//actions//action")) {
            AnAction action = (AnAction) create(e.getAttribute("class"));
            action.getTemplatePresentation().setText(e.getAttribute("text"));
            action.getTemplatePresentation().setDescription(e.getAttribute("description"));
            ActionManager.getInstance().registerAction(e.getAttribute("id"), action);
            ACTION_IDS.add(e.getAttribute("id"));
        }
        for (Element e : elements(doc, "//extensions/configurationType")) {
            CONFIGURATION_TYPES.add((ConfigurationType) create(e.getAttribute("implementation")));
        }
        TOOL_WINDOWS.addAll(elements(doc, "//extensions/toolWindow"));
        Runtime.getRuntime().addShutdownHook(new Thread(application::saveSettings));
        for (Element e : elements(doc, "//application-components/component/implementation-class")) {
            ((ApplicationComponent) create(e.getTextContent().trim())).initComponent();
        }
    }

    /**
     * Opens the folder as the project: tool windows from their factories and, with a display, the frame.
     */
    public static Project openProject(File folder) throws Exception {
        boot();
        Project project = ProjectManager.getInstance().loadAndOpenProject(folder.getPath());
        Runnable open = () -> {
            ToolWindowManager manager = ToolWindowManager.getInstance(project);
            for (Element e : TOOL_WINDOWS) {
                // Only "left" is honoured here and any other anchor falls back to BOTTOM, whereas
                // the IntelliJ Platform also accepts "right" and "top".
                ToolWindowAnchor anchor = "left".equals(e.getAttribute("anchor"))
                        ? ToolWindowAnchor.LEFT : ToolWindowAnchor.BOTTOM;
                ((ToolWindowFactory) create(e.getAttribute("factoryClass")))
                        .createToolWindowContent(project, manager.registerToolWindow(e.getAttribute("id"), false, anchor));
            }
            if (!GraphicsEnvironment.isHeadless()) {
                showFrame(project);
            }
        };
        if (EventQueue.isDispatchThread()) {
            open.run();
        } else {
            EventQueue.invokeAndWait(open);
        }
        return project;
    }

    private static void showFrame(Project project) {
        JToolBar toolbar = new JToolBar();
        for (String id : ACTION_IDS) {
            // Every registered action goes onto this one toolbar, with no regard to the groups
            // that the IntelliJ Platform places actions into.
            toolbar.add(button(ActionManager.getInstance().getAction(id)));
        }
        toolbar.add(RunMenu.button(project, CONFIGURATION_TYPES));
        JFrame frame = new JFrame(project.getName());
        frame.add(toolbar, BorderLayout.NORTH);
        frame.add(ToolWindowManager.getInstance(project).getComponent(), BorderLayout.CENTER);
        frame.add(Notifications.Bus.STATUS_LINE, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(1200, 800);
        frame.setVisible(true);
    }

    /**
     * A toolbar button whose enabled state and icon follow the action's update, re-run every 500 ms.
     */
    private static JButton button(AnAction action) {
        Presentation presentation = action.getTemplatePresentation();
        JButton button = new JButton(presentation.getText());
        button.setToolTipText(presentation.getDescription());
        button.addActionListener(e -> {
            action.actionPerformed(event(presentation));
            ApplicationManager.getApplication().saveSettings();
        });
        Timer timer = new Timer(500, e -> {
            action.update(event(presentation));
            button.setEnabled(presentation.isEnabled());
            button.setIcon(presentation.getIcon());
        });
        timer.setInitialDelay(0);
        timer.start();
        return button;
    }

    private static AnActionEvent event(Presentation presentation) {
        return new AnActionEvent(null, DataManager.getInstance().getDataContext(), "MainToolbar", presentation,
                ActionManager.getInstance(), 0);
    }

    private static List<Element> elements(Document doc, String xpath) throws Exception {
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
