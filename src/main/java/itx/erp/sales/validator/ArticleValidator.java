/*
 * Registers per-field validation for articles; most fields are added with no check, while
 * shortDescription must not be empty and maxBookable is checked only when the article is
 * overbookable.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.Article;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.StringUtil;

public class ArticleValidator extends BaseValidator<Article> {

	public ArticleValidator() throws ContainerException {		
		super.addValidator("articleId", null);
		super.addValidator("articleCode", null);
		super.addValidator("shortDescription", (c) -> {
			if( StringUtil.isEmpty( c.getShortDescription() ) ) return new ValidatorResult(false, "verplicht");
			return null;
		});
		super.addValidator("longDescription", null);
		super.addValidator("note", null);
		super.addValidator("rentable", null );
		super.addValidator("overbookable", null);
		// When overbookable, maxBookable must be set and be either -1 or at least 1: -1 and 5
		// pass, while null, 0 and -3 fail; when not overbookable any value passes.
		super.addValidator("maxBookable", (a) -> {
			if( a.getOverbookable() ) {
				if( a.getMaxBookable() == null ) return new ValidatorResult(false, "ongeldige waarde");
				if( a.getMaxBookable() != -1 && a.getMaxBookable() < 1 ) return new ValidatorResult(false, "ongeldige waarde");
			}
			return null;
		});
		super.addValidator( "price", null );
		super.addValidator( "vatId", null );
		super.addValidator("active", null);
	}
	
}
