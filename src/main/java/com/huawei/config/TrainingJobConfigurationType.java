/*
 * Describes the ModelArts training job run configuration type: a display name, a description, no
 * icon, a fixed id and one factory.
 */
package com.huawei.config;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * ModelArts训练作业的运行配置类型(ConfigurationType).
 *
 */
public class TrainingJobConfigurationType implements ConfigurationType {
    /**
     * 执行配置名称
     *
     * @return name
     */
    @NotNull
    @Override
    public String getDisplayName() {
        return "ModelArts Training Job";
    }

    /**
     * 执行配置描述
     *
     * @return 配置类型描述
     */
    @Nls
    @Override
    public String getConfigurationTypeDescription() {
        return "Training Job Configuration of ModelArts on Huawei Cloud";
    }

    /**
     * 获取图标
     *
     * @return .
     */
    @Override
    public Icon getIcon() {
        // Returns no icon for this type.
        return null;
    }

    /**
     * 配置类型的唯一ID
     *
     * @return .
     */
    @NotNull
    @Override
    public String getId() {
        // The IDE stores run configurations by type id, so changing this string stops saved
        // configurations from matching this type.
        return "MODELARTS_TRAINING_JOB_CONFIGURATION";
    }

    /**
     * 得到配置工厂 ,用于创建一个或多个特定类型的配置
     *
     * @return 得到的工厂
     */
    @Override
    public ConfigurationFactory[] getConfigurationFactories() {
        // Builds a new one-element array holding a new factory on each call, and passes this type
        // to the factory.
        return new ConfigurationFactory[]{new TrainingJobConfigurationFactory(this)};
    }
}
