// Stand-in for the Bamboo server that loads the plug-in: an example host that starts it and serves its REST resources.
package standin;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.RuntimeTaskDataProvider;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.spring.container.ContainerManager;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Does Bamboo's part for the plug-in: makes the host services, builds the plug-in's Spring context,
 * gives it its three lifecycle signals and serves the descriptor's REST module under
 * http://localhost:PORT/rest/PATH/VERSION. Settings (system properties): ksb.port (8990; 0 picks a
 * free port), ksb.data (the data folder, ./ksb-data), ksb.admin (admin), ksb.baseUrl and
 * ksb.securityToken (false).
 */
public class ExampleHost {
    private final int port;
    private final File dataFolder;
    private final Map<String, Object> services = new LinkedHashMap<>();
    private final Document descriptor;
    private AnnotationConfigApplicationContext context;
    private Server server;

    public ExampleHost(int port, File dataFolder) {
        this.port = port;
        this.dataFolder = dataFolder;
        this.descriptor = readDescriptor();
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        org.apache.log4j.Logger.getRootLogger().setLevel(Level.INFO);
        ExampleHost host = new ExampleHost(Integer.getInteger("ksb.port", 8990),
                new File(System.getProperty("ksb.data", "ksb-data")));
        host.start();
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.printf("Host started: http://localhost:%d%s/%n", host.getPort(), host.getRestPath());
        host.server.join();
    }

    public void start() throws Exception {
        dataFolder.mkdirs();
        Element plugin = descriptor.getDocumentElement();
        String pluginKey = plugin.getAttribute("key");

        HostEventPublisher eventPublisher = new HostEventPublisher();
        services.put("eventPublisher", eventPublisher);
        services.put("activeObjects", new HostActiveObjects(dataFolder, upgradeTasks(), entities()));
        services.put("schedulerService", new HostScheduler());
        services.put("userManager", new HostUserManager(System.getProperty("ksb.admin", "admin")));
        services.put("i18nResolver", new HostI18nResolver(
                ((Element) descriptor.getElementsByTagName("resource").item(0)).getAttribute("location")));
        services.put("secretEncryptionService", new HostSecretEncryption(dataFolder));
        services.put("pluginLicenseManager", new HostLicense(pluginKey, eventPublisher, dataFolder));
        services.put("bambooHost", new HostBamboo());

        // The REST port is bound first, so the base URL can name it.
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        server.addConnector(connector);
        connector.open();
        services.put("administrationConfigurationAccessor", new HostConfiguration(
                System.getProperty("ksb.baseUrl", "http://localhost:" + getPort()),
                Boolean.getBoolean("ksb.securityToken")));

        HostContainerContext containerContext = new HostContainerContext(services);
        ContainerManager.getInstance().setContainerContext(containerContext);

        context = new AnnotationConfigApplicationContext();
        services.forEach((name, service) -> context.getBeanFactory().registerSingleton(name, service));
        context.scan("io.raldavio.ksb");
        // Signal one: Spring calls afterPropertiesSet while it builds the beans.
        context.refresh();
        containerContext.setApplicationContext(context);

        // Signal two: the plug-in is enabled.
        eventPublisher.publish(new PluginEnabledEvent(() -> pluginKey));
        // Signal three: the host has started.
        context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStart);

        serveRest();
    }

    public void stop() {
        if (context == null) {
            return;
        }
        context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStop);
        try {
            server.stop();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        context.close();
        context = null;
        ((HostScheduler) services.get("schedulerService")).shutdown();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * "/rest/PATH/VERSION" of the descriptor's REST module.
     */
    public String getRestPath() {
        Element rest = (Element) descriptor.getElementsByTagName("rest").item(0);
        return "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version");
    }

    public <T> T getService(String name, Class<T> type) {
        return type.cast(services.get(name));
    }

    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    /**
     * Runs a task type of the descriptor as Bamboo does: the task bean gets a context with its
     * configuration, working directory, build log and the runtime data of the task type's provider.
     */
    public HostTasks.TaskContext runTask(String taskKey, Map<String, String> configuration, File rootDirectory,
                                         CommonContext commonContext) throws ClassNotFoundException {
        Element taskType = taskType(taskKey);
        Map<String, String> runtimeData = new HashMap<>();
        NodeList providers = taskType.getElementsByTagName("runtimeTaskDataProvider");
        if (providers.getLength() > 0) {
            RuntimeTaskDataProvider provider = (RuntimeTaskDataProvider) context.getBean(
                    Class.forName(((Element) providers.item(0)).getAttribute("class")));
            // Only populateRuntimeTaskData runs, given a task definition that offers just the
            // configuration; Bamboo also calls processRuntimeTaskData on the server after the
            // task, which this host never does.
            runtimeData.putAll(provider.populateRuntimeTaskData(() -> configuration, commonContext));
        }

        HostTasks.TaskContext taskContext = new HostTasks.TaskContext(configuration, rootDirectory, commonContext,
                runtimeData);
        CommonTaskType task = (CommonTaskType) context.getBean(Class.forName(taskType.getAttribute("class")));
        // The task runs at once in the calling thread, with no build queue or agent in between as
        // in Bamboo.
        taskContext.result = task.execute(taskContext);
        return taskContext;
    }

    /**
     * The task type's configurator, made with the plug-in's beans as Bamboo makes it for a form.
     */
    public AbstractTaskConfigurator createConfigurator(String taskKey) throws ClassNotFoundException {
        Element configuration = (Element) taskType(taskKey).getElementsByTagName("configuration").item(0);
        return (AbstractTaskConfigurator) context.getAutowireCapableBeanFactory()
                .createBean(Class.forName(configuration.getAttribute("class")));
    }

    private Element taskType(String taskKey) {
        NodeList taskTypes = descriptor.getElementsByTagName("taskType");
        for (int i = 0; i < taskTypes.getLength(); i++) {
            Element taskType = (Element) taskTypes.item(i);
            if (taskType.getAttribute("key").equals(taskKey)) {
                return taskType;
            }
        }
        throw new IllegalArgumentException("No task type " + taskKey);
    }

    private void serveRest() throws Exception {
        Element rest = (Element) descriptor.getElementsByTagName("rest").item(0);
        String restPackage = rest.getElementsByTagName("package").item(0).getTextContent().trim();

        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        DefaultResourceConfig resourceConfig = new DefaultResourceConfig();
        for (BeanDefinition definition : scanner.findCandidateComponents(restPackage)) {
            resourceConfig.getSingletons().add(context.getAutowireCapableBeanFactory()
                    .createBean(Class.forName(definition.getBeanClassName())));
        }
        resourceConfig.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);

        ServletContextHandler handler = new ServletContextHandler();
        // Only the descriptor's version is served; the Atlassian REST module also answers under
        // "latest", which this host does not.
        handler.setContextPath(getRestPath());
        handler.addServlet(new ServletHolder(new ServletContainer(resourceConfig)), "/*");
        server.setHandler(handler);
        server.start();
    }

    private List<ActiveObjectsUpgradeTask> upgradeTasks() throws ReflectiveOperationException {
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (String name : aoModule("upgradeTask")) {
            tasks.add((ActiveObjectsUpgradeTask) Class.forName(name).getDeclaredConstructor().newInstance());
        }
        return tasks;
    }

    @SuppressWarnings("unchecked")
    private List<Class<? extends RawEntity<?>>> entities() throws ClassNotFoundException {
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (String name : aoModule("entity")) {
            entities.add((Class<? extends RawEntity<?>>) Class.forName(name));
        }
        return entities;
    }

    private List<String> aoModule(String tag) {
        Element ao = (Element) descriptor.getElementsByTagName("ao").item(0);
        NodeList nodes = ao.getElementsByTagName(tag);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(nodes.item(i).getTextContent().trim());
        }
        return values;
    }

    private static Document readDescriptor() {
        try (InputStream stream = ExampleHost.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot read the plug-in descriptor", ex);
        }
    }
}
