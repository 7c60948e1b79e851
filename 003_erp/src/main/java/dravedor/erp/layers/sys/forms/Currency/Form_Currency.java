package dravedor.erp.layers.sys.forms.Currency;

import dravedor.erp.gotmodel.form.DravedorForm;

/**
 * sys层Currency窗体的类（设计器生成的窗体类在此只需空类），供GOTManagerTest重新加载窗体时实例化。
 * DravedorForm.initListMethods_super从类的祖父类起向下层查找动作方法，故层类与DravedorForm之间隔一层类。
 */
public class Form_Currency extends Form_Currency_Generated {
}

abstract class Form_Currency_Generated extends DravedorForm {
}
