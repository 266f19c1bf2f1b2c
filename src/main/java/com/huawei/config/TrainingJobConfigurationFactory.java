/*
 * Run configuration factory created by TrainingJobConfigurationType. Its template is a
 * TrainingJobRunConfiguration named "Test" that is bound to the given project.
 */
package com.huawei.config;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * 用于创建训练作业运行配置(RunConfiguration)的工厂
 *
 */
public class TrainingJobConfigurationFactory extends ConfigurationFactory {
    /**
     * 工厂名称
     */
    private static final String FACTORY_NAME = "Training job configuration factory";

    /**
     * 构造方法
     *
     * @param type .
     */
    protected TrainingJobConfigurationFactory(TrainingJobConfigurationType type) {

        // The constructor is protected, so code outside this package or its subclasses cannot
        // create the factory; the configuration type creates it by passing itself.
        super(type);
    }

    /**
     * 创建临时的运行配置
     *
     * @param project       项目
     * @return .
     */
    @NotNull
    @Override
    public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        // Returns a new configuration object on each call, bound to the project and to this
        // factory.
        return new TrainingJobRunConfiguration(project, this, "Test");
    }

    /**
     * 获取名称
     *
     * @return .
     */
    @Override
    public String getName() {
        // Returns the fixed factory name, the same for every instance.
        return FACTORY_NAME;
    }
}
