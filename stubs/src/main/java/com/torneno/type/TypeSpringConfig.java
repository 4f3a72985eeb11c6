// Stand-in for the platform's class: the Spring configuration of the type system and the expression engine.
package com.torneno.type;

import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.reaction.ReactionFunction;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Gives the data type provider and sets up the engine. The engine is configured before any other
 * bean is made (a bean may read {@link EvaluationEnvironment} when it is built), and each
 * {@link FunctionSupplier} and {@link ReactionFunction} bean joins the engine as it is made: its
 * functions the function repository, the reaction the reaction provider.
 */
@Configuration
public class TypeSpringConfig {

  @Bean
  static BeanPostProcessor evaluationEnvironmentSetup() {
    EvaluationEnvironment.configure();
    return new BeanPostProcessor() {
      @Override
      public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof FunctionSupplier) {
          EvaluationEnvironment.getFunctionRepository().registerAll((FunctionSupplier) bean);
        }
        if (bean instanceof ReactionFunction) {
          EvaluationEnvironment.getReactionFunctionProvider().register((ReactionFunction) bean);
        }
        return bean;
      }
    };
  }

  @Bean
  public ExtendedDataTypeProvider extendedDataTypeProvider() {
    return new ExtendedDataTypeProvider();
  }
}
