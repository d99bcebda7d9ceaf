/*
 * Wraps a configuration bean in a wizard step whose form is built by the subclass through
 * createModel. It listens to the bean and sets a modified flag on any change. On validation, it
 * notifies the ModifiedListener only if that flag is set.
 */
package com.torrenex.web.config.common;

import com.welneria.framework.events.ModifiedListener;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanChangeListener;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.AbstractFieldWizardStep;

public abstract class BeanConfigPanel<C extends AbstractXmlBean> extends AbstractFieldWizardStep implements BeanChangeListener
{
   private C bean;
   private ModifiedListener context;
   private boolean modified = false;

   public BeanConfigPanel(C bean, ModifiedListener context)
   {
      this.bean = bean;
      // Registers before initWindow so that changes made while building are also caught. dismiss
      // removes the listener again, so a dismissed panel stops tracking the bean.
      bean.addBeanChangeListener(this);
      this.context = context;
      
      // initWindow runs last so that the bean field is set when createContentField calls
      // createModel.
      initWindow();
   }
   
   protected abstract AbstractForm createModel(C bean);
   
   @Override
   protected AbstractForm createContentField()
   {
      return createModel(bean);
   }

   @Override
   protected void onValidated()
   {
      super.onValidated();
      // The flag is never reset, so after one change every later validation notifies the context
      // again.
      if (modified)
         context.modified();
   }

   @Override
   protected void dismiss()
   {
      super.dismiss();
      bean.removeBeanChangeListener(this);
   }

   @Override
   public void beanChanged()
   {
      modified = true;
   }

}
