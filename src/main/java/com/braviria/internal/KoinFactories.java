/*
 * Wraps a bean definition in a Koin FactoryInstanceFactory, which makes a new instance on each
 * request. It indexes that factory under its primary type in the given module and returns it.
 */
package com.braviria.internal;

import org.koin.core.definition.BeanDefinition;
import org.koin.core.instance.FactoryInstanceFactory;

public abstract class KoinFactories {
   public static FactoryInstanceFactory registerFactory(BeanDefinition definition, org.koin.core.module.Module module) {
      FactoryInstanceFactory factory = new FactoryInstanceFactory(definition);
      module.indexPrimaryType(factory);
      return factory;
   }
}
