/*
 * Configures the start-instance task by reusing the shared instance form in full: the instance
 * picker, the 1 to 240 timeout, validation and storage all come from the base configurator.
 */
package io.raldavio.ksb.tasks.configurators;

import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.task.TaskConfiguratorHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.ksb.repositories.InstanceRepository;
import io.raldavio.ksb.services.InstanceService;
import io.raldavio.ksb.services.Translator;

import org.springframework.beans.factory.annotation.Autowired;

public class StartInstanceTaskConfigurator extends BaseInstanceTaskConfigurator {
    @Autowired
    public StartInstanceTaskConfigurator(
            @BambooImport TaskConfiguratorHelper taskConfiguratorHelper,
            @BambooImport AdministrationConfigurationAccessor adminAccessor,
            final InstanceService instanceService,
            final InstanceRepository instanceRepository,
            final Translator translator) {
        super(taskConfiguratorHelper, adminAccessor, instanceService, instanceRepository, translator);
    }
}
