/*
 * Registers validation for article groups: the id and active fields are added with no check, and
 * groupName fails with "verplicht" when StringUtil reports it empty.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.ArticleGroup;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.StringUtil;

public class ArticleGroupValidator extends BaseValidator<ArticleGroup> {

	public ArticleGroupValidator() throws ContainerException {
		super.addValidator("articleGroupId", null);
		super.addValidator("groupName", (c) -> {
			if( StringUtil.isEmpty( c.getGroupName() ) ) return new ValidatorResult( false, "verplicht" );
			return null;
		});
		super.addValidator("active", null);
	}
	
	
}
