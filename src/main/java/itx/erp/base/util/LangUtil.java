/*
 * Holds a single shared table of Dutch display strings and looks texts up in it by key.
 * getInstance creates the only instance on first call and fills the table through initNl before
 * returning it. After that, t answers lookups from the filled map, and getLang exposes the same
 * map. Keys are either English phrases or dotted "prefix.value" codes, and any key that is not in
 * the table is passed through unchanged as its own text.
 */
package itx.erp.base.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as a lazily built singleton around one translation map. Nothing in the class fills the map
 * except initNl, so an object made with the implicit public constructor has a null map until
 * initNl is called on it.
 */
public class LangUtil {
	/**
	 * Stays null until the first getInstance call, then keeps the one filled instance for the rest
	 * of the run.
	 */
	protected static LangUtil instance = null;
	/**
	 * Maps a lookup key to its Dutch text. It is a ConcurrentHashMap, so it accepts no null keys
	 * or values, and lookups are exact and case-sensitive; that is why "Done" and "done" each need
	 * their own entry.
	 */
	protected Map<String,String> lang;
	
	
	/**
	 * Returns the live map itself rather than a copy, so an entry a caller puts or removes through
	 * it changes what t returns for every user of the singleton.
	 */
	public Map<String, String> getLang() {
		return lang;
	}


	/**
	 * Translates with a fall-through: the key is returned as is when no entry exists, so
	 * untranslated texts show up in English or as their raw code. For example, t("Save") gives
	 * "Opslaan", while t("month.13") gives "month.13". A null key makes the ConcurrentHashMap
	 * lookup throw NullPointerException, and so does any call made before initNl has set the map.
	 */
	public String t(String k) {
		String s = k;		
		// Checks containsKey before get so that a missing key leaves s at the key instead of
		// turning it into null.
		if (lang.containsKey(k)) {
			s = lang.get(k); 
		}
		return s;
	}


	/**
	 * Replaces any previous map with a fresh one and loads the whole Dutch table into it. Because
	 * put overwrites, a key listed twice would keep only its last value. getInstance runs this
	 * once, before any caller receives the instance.
	 */
	protected void initNl() {
		// Builds the new map before the puts. Until those puts are done, the map is incomplete,
		// which is one reason getInstance runs this method while it still holds its lock.
		lang = new ConcurrentHashMap<>();
		lang.put("User not found", "Gebruiker niet gevonden");
		lang.put("Invalid password", "Ongeldig wachtwoord");
		lang.put("customer_type.personal", "Prive");
		lang.put("customer_type.business", "Zakelijk");
		lang.put("Add Contract", "Contract toevoegen");
		lang.put("contract_status.open", "Open");
		lang.put("contract_status.negotiation", "In onderhandeling");
		lang.put("contract_status.reviewal", "Ter beoordeling");
		lang.put("contract_status.accepted", "Geaccepteerd");
		lang.put("contract_status.active", "Actief");
		lang.put("contract_status.expiring", "Aflopend");
		lang.put("contract_status.terminated", "Beeindigd");
		lang.put("Contract settings", "Contract instellingen");
		lang.put("Daily alerts", "Dagelijkse alerts");
		lang.put("Weekly summary", "Wekelijkse samenvatting");
		lang.put("Weekly summary day", "Wekelijkse samenvatting dag");
		lang.put("E-mail Daily Alert", "E-mail Dagelijkse Alert");
		lang.put("E-mail Weekly Update", "E-mail Wekelijkse Update");
		lang.put("Are you sure to send the daily alert?", "Weet je zeker dat je de dagelijkse alert wilt sturen?");
		lang.put("Are you sure to send the weekly update?", "Weet je zeker dat je de wekelijkse update wilt sturen?");
		lang.put("Make your choice", "Maak uw keuze");
		lang.put("Changes saved", "Wijzigingen opgeslagen");
		lang.put("Reset selection", "Reset keuze");
		lang.put("Name", "Naam");
		lang.put("Delete", "Verwijder");
		lang.put("Cancel", "Annuleer");
		lang.put("Save", "Opslaan");
		lang.put("Start date", "Start datum");
		lang.put("End date", "Eind datum");
		lang.put("Days shown", "Dagen getoond");
		lang.put("Yes", "Ja");
		lang.put("No", "Nee");
		lang.put("Date", "Datum");
		lang.put("Search...", "Zoek...");
		lang.put("Edited", "Bewerkt");
		lang.put("Created", "Aangemaakt");
		lang.put("Location", "Locatie");
		lang.put("Timestamp", "Tijdstip");
		lang.put("Last edited", "Laatst bewerkt");
		lang.put("Created by", "Aangemaakt door");
		lang.put("From", "Van");
		lang.put("Till", "Tot");
		lang.put("Username", "Gebruikersnaam");
		lang.put("Active", "Actief");
		lang.put("Username or e-mail", "Gebruikersnaam of e-mail");
		lang.put("Username, ...", "Gebruikersnaam, ...");
		lang.put("User sessions", "Gebruiker sessies");
		lang.put("No e-mailadres configured", "Geen e-mailadres geconfigureerd");
		lang.put("No results found", "Geen resultaten gevonden");
		lang.put("Contracts", "Contracten");
		lang.put("Permissions", "Rechten");
		lang.put("user", "Gebruiker");
		lang.put("group", "Groep");
		lang.put("open", "Open");
		lang.put("inprogress", "In behandeling");
		lang.put("done", "Voltooid");
		lang.put("inactive", "In-actief");
		lang.put("active", "Actief");
		lang.put("In progress", "In behandeling");
		lang.put("Done", "Voltooid");
		lang.put("Cancelled", "Geannuleerd");
		lang.put("cancelled", "Geannuleerd");
		lang.put("Default selected", "Standaard gekozen");
		lang.put("Weekly", "Wekelijks");
		lang.put("Monthly", "Maandelijks");
		lang.put("Yearly", "Jaarlijks");

		// ProdMan exports: booking types, booking statuses and goods types.
		lang.put("btype-short.po", "Productie");
		lang.put("btype-short.purchase", "Inkoop");
		lang.put("btype-short.sale", "Verkoop");
		lang.put("btype-short.correction", "Correctie");
		lang.put("bstatus.open", "Open");
		lang.put("bstatus.inprogress", "In behandeling");
		lang.put("bstatus.cancelled", "Geannuleerd");
		lang.put("bstatus.done", "Voltooid");
		lang.put("typegood.pieces", "Stuks");
		lang.put("typegood.weight", "Gewicht");


		// Singular and plural unit words are separate keys, so the caller picks "day" or "days"
		// itself, for example from a count, and t only swaps the word.
		lang.put("day", "dag");
		lang.put("week", "week");
		lang.put("month", "maand");
		lang.put("year", "jaar");
		lang.put("days", "dagen");
		lang.put("weeks", "weken");
		lang.put("months", "maanden");
		lang.put("years", "jaren");



		// Full weekday names keyed by their English name and capitalised; the numbered forms below
		// give lower-case names instead.
		lang.put("Monday", "Maandag");
		lang.put("Tuesday", "Dinsdag");
		lang.put("Wednesday", "Woensdag");
		lang.put("Thursday", "Donderdag");
		lang.put("Friday", "Vrijdag");
		lang.put("Saturday", "Zaterdag");
		lang.put("Sunday", "Zondag");

		// Day numbers 1 to 7 run Monday to Sunday. Both 0 and 7 map to Sunday, so numbering that
		// puts Sunday at 0 and numbering that puts it at 7 both resolve. For example, "dayno.0"
		// and "dayno.7" both give "zondag".
		lang.put("dayno.1", "maandag");
		lang.put("dayno.2", "dinsdag");
		lang.put("dayno.3", "woensdag");                
		lang.put("dayno.4", "donderdag");                
		lang.put("dayno.5", "vrijdag");                 
		lang.put("dayno.6", "zaterdag");                 
		lang.put("dayno.7", "zondag");
		lang.put("dayno.0", "zondag");

		// Two-letter day abbreviations follow the same numbering as the full names, including both
		// 0 and 7 for Sunday.
		lang.put("daynoshort.1", "ma");
		lang.put("daynoshort.2", "di");
		lang.put("daynoshort.3", "wo");                
		lang.put("daynoshort.4", "do");                
		lang.put("daynoshort.5", "vr");                 
		lang.put("daynoshort.6", "za");                 
		lang.put("daynoshort.7", "zo");
		lang.put("daynoshort.0", "zo");


		// Months 1 to 9 are stored both with and without a leading zero, so a month number
		// formatted either way finds an entry. "month.3" and "month.03" both give "Maart"; 10 to
		// 12 have only one form because they already have two digits.
		lang.put("month.1", "Januari");
		lang.put("month.01", "Januari");
		lang.put("month.2", "Februari");
		lang.put("month.02", "Februari");
		lang.put("month.3", "Maart");
		lang.put("month.03", "Maart");
		lang.put("month.4", "April");
		lang.put("month.04", "April");
		lang.put("month.5", "Mei");
		lang.put("month.05", "Mei");
		lang.put("month.6", "Juni");
		lang.put("month.06", "Juni");
		lang.put("month.7", "Juli");
		lang.put("month.07", "Juli");
		lang.put("month.8", "Augustus");
		lang.put("month.08", "Augustus");
		lang.put("month.9", "September");
		lang.put("month.09", "September");
		lang.put("month.10", "Oktober");
		lang.put("month.11", "November");
		lang.put("month.12", "December");


		// Short month names use the same padded and unpadded keys as the full names above.
		// September is "Sept", not a three-letter form.
		lang.put("monthshort.1", "Jan");
		lang.put("monthshort.01", "Jan");
		lang.put("monthshort.2", "Feb");
		lang.put("monthshort.02", "Feb");
		lang.put("monthshort.3", "Mrt");
		lang.put("monthshort.03", "Mrt");
		lang.put("monthshort.4", "Apr");
		lang.put("monthshort.04", "Apr");
		lang.put("monthshort.5", "Mei");
		lang.put("monthshort.05", "Mei");
		lang.put("monthshort.6", "Jun");
		lang.put("monthshort.06", "Jun");
		lang.put("monthshort.7", "Jul");
		lang.put("monthshort.07", "Jul");
		lang.put("monthshort.8", "Aug");
		lang.put("monthshort.08", "Aug");
		lang.put("monthshort.9", "Sept");
		lang.put("monthshort.09", "Sept");
		lang.put("monthshort.10", "Okt");
		lang.put("monthshort.11", "Nov");
		lang.put("monthshort.12", "Dec");


		// Labels for the noticeMoment codes, each an event on a date or relative to a contract's
		// start, renewal or end, or a status change.
		lang.put("noticeMoment.on_date", "Op datum");
		lang.put("noticeMoment.since_date_recurrent", "Terugkerend vanaf");
		lang.put("noticeMoment.after_start", "Na start contract");
		lang.put("noticeMoment.before_start", "Voor start contract");
		lang.put("noticeMoment.after_renewal", "Na verlenging contract");
		lang.put("noticeMoment.before_renewal", "Voor verlenging contract");
		lang.put("noticeMoment.before_end", "Voor einddatum contract");
		lang.put("noticeMoment.after_end", "Na einddatum contract");
		lang.put("noticeMoment.change_status", "Wijziging status");

		lang.put("Delete group", "Verwijder groep");
		lang.put("Are you sure to delete this group?", "Weet je zeker dat je deze groep wilt verwijderen?");

		lang.put("Reset Password Mail", "Reset Wachtwoord E-mail");
		lang.put("Reset Password", "Reset Wachtwoord");
		lang.put("Reset password", "Reset wachtwoord");
		lang.put("Change password", "Wachtwoord wijzigen");
		lang.put("New password", "Nieuw wachtwoord");
		lang.put("Send reset password mail", "Verstuur reset wachtwoord mail");
		lang.put("Are you sure to send this user a reset password mail?", "Weet je zeker dat je de reset-wachtwoord mail wilt versturen?");

		// The activity.* keys are dotted field paths, some of them nested, such as
		// addresses.street. Looking one up turns the path into a Dutch field label; a path not
		// listed here falls through as the raw path.
		lang.put("activity.customerType", "Klanttype");
		lang.put("activity.customerName", "Klantnaam");
		lang.put("activity.contactPerson", "Contactpersoon");
		lang.put("activity.cocNumber", "Kvk nummer");
		lang.put("activity.vatNumber", "Btw nummer");
		lang.put("activity.iban", "IBAN");
		lang.put("activity.bic", "BIC");
		lang.put("activity.note", "Notitie");
		lang.put("activity.addresses.street", "Straat");
		lang.put("activity.addresses.streetNo", "Straat nr");
		lang.put("activity.addresses.zipcode", "Postcode");
		lang.put("activity.addresses.city", "Plaats");
		lang.put("activity.addresses.country", "Land");
		lang.put("activity.emails.emailAddress", "E-mailadres");
		lang.put("activity.emails.description", "E-mailadres omschrijving");
		lang.put("activity.phones.phonenr", "Telefoonnr");
		lang.put("activity.phones.description", "Telefoonnr omschrijving");
		lang.put("activity.permissionDescriptions", "Permissies");

		lang.put("No customer selected", "Geen relatie geselecteerd");
		lang.put("activity.contractTypeName", "Contract type");
		lang.put("activity.customerId", "Klant #");
		lang.put("activity.name", "Naam");
		lang.put("activity.amountDescription", "Contractwaarde");
		lang.put("activity.startDate", "Start datum");
		lang.put("activity.endDate", "Eind datum");
		lang.put("activity.timeNotice", "Opzegtermijn #");
		lang.put("activity.timeNoticeUnit", "Opzegtermijn");
		lang.put("activity.renewPeriod", "Verlengperiode #");
		lang.put("activity.renewUnit", "Verlengperiode");
		lang.put("activity.autoRenew", "Automatisch verlengen");
		lang.put("activity.status", "Status");

		lang.put("priceLabel.excl_vat", "Prijs excl. btw");
		lang.put("priceLabel.incl_vat", "Prijs incl. btw");
		lang.put("amountLabel.excl_vat", "Bedrag excl. btw");
		lang.put("amountLabel.incl_vat", "Bedrag incl. btw");

		// The key with nothing after the dot maps to "Los". A key built by appending an empty
		// method name to "pricingmethod." therefore still gets a label.
		lang.put("pricingmethod.", "Los");
		lang.put("pricingmethod.fixed", "Vast");
		lang.put("pricingmethod.hour", "Uur");
		lang.put("pricingmethod.week", "Week");
		lang.put("pricingmethod.month", "Maand");
		lang.put("pricingmethod.slotplan", "Slot");
                lang.put("pricingmethod.dayprice", "Dagprijs");


		// Offer status codes may contain hyphens, as in "not-approved". The suffix has to match
		// the code character for character for the lookup to hit.
		lang.put("offerStatus.open", "Open");
		lang.put("offerStatus.sent", "Verstuurd");
		lang.put("offerStatus.approved", "Akkoord");
		lang.put("offerStatus.not-approved", "Niet akkoord");
		lang.put("offerStatus.partially-approved", "Gedeeltelijk akkoord");
		lang.put("offerStatus.cancelled", "Geannuleerd");

		lang.put("customerName", "Klant naam");
		lang.put("name", "Naam");
		lang.put("endDate", "Einddatum");
		lang.put("taskDate", "Taakdatum");
		lang.put("description", "Omschrijving");

		lang.put("Permission denied", "Toegang geweigerd");
		lang.put("No permission to open contract", "Geen rechten om het contract te openen");
		lang.put("Description", "Omschrijving");
		lang.put("Long description", "Lange omschrijving");
		lang.put("Rental", "Verhuur");
		lang.put("Add contract", "Contract toevoegen");
		lang.put("Customer name", "Klant naam");
		lang.put("Article name", "Artikel naam");
		lang.put("Period", "Periode");

		lang.put("Recurrent", "Terugkerend");
		lang.put("Price", "Prijs");
		lang.put("Price excl.", "Prijs excl.");
		lang.put("Price incl.", "Prijs incl.");
		lang.put("Pricing method", "Prijsmethode");
		lang.put("No articles selected", "Geen artikelen gekozen");
		lang.put("End", "Einde");
		lang.put("Renewal period", "Verleng periode");
		lang.put("Create offer", "Offerte aanmaken");
		lang.put("Create contract", "Contract aanmaken");
		lang.put("Add article", "Artikel toevoegen");
		lang.put("Add price line", "Prijsregel toevoegen");
		lang.put("Order created", "Order aangemaakt");
		lang.put("Invoice created", "Factuur aangemaakt");
		lang.put("Files", "Bestanden");
		lang.put("No attachments", "Geen bijlages");
		lang.put("Download file", "Download bestand");
		lang.put("View file", "Bekijk bestand");
		lang.put("View e-mail", "Bekijk e-mail");

		lang.put("Customer", "Klant");
		lang.put("To", "Aan");
		lang.put("Subject", "Onderwerp");
		// Email status and recipient-type codes follow the same prefix.code pattern as the other
		// status tables.
		lang.put("emailStatus.new", "Nieuw");
		lang.put("emailStatus.draft", "Concept");
		lang.put("emailStatus.sent", "Verzonden");

                lang.put("emailToType.to", "Aan");
		lang.put("emailToType.cc", "Cc");
		lang.put("emailToType.bcc", "Bcc");

		lang.put("Template name", "Template naam");
		lang.put("From name", "Afzender naam");
		lang.put("From email", "Afzender emailadres");
		lang.put("Rental contracts", "Huur contracten");
		lang.put("Notice period", "Opzegtermijn");

		lang.put("Amount", "Aantal");
		lang.put("Vat", "Btw");

		// Access-method codes read and write get their own labels; "Inherited permissions" below
		// is a plain phrase key.
		lang.put("accessMethod.read", "Lezen");
		lang.put("accessMethod.write", "Schrijven");
		lang.put("Inherited permissions", "Geërfde rechten");

		lang.put("Day price", "Dagprijs");
		lang.put("Add price rule", "Prijsregel toevoegen");
                lang.put("Per night", "Per nacht");
		lang.put("Per day", "Per dag");
		lang.put("Fixed", "Vast");
		lang.put("Time-moment", "Tijdstip");
		lang.put("Forms", "Formulieren");
		lang.put("Form name", "Formulier naam");

		lang.put("Form deleted", "Formulier verwijderd");
		
		lang.put("Add a widget", "Voeg een widget toe");
		
		lang.put("Description...", "Omschrijving...");
		lang.put("Placeholder description", "Placeholder omschrijving");
		lang.put("Placeholder hours", "Placeholder uren");
		lang.put("Placeholder amount", "Placeholder bedrag");
		lang.put("Are you sure to delete this hour?", "Weet je zeker dat je dit uur wilt verwijderen?");
		lang.put("Note", "Notitie");
		

		lang.put("Hours", "Uren");
		lang.put("Hour", "Uur");
		lang.put("hour", "uur");
		
		lang.put("Hours (label)", "Uren (label)");
		lang.put("Amount money", "Bedrag");
		lang.put("Amount money (label)", "Bedrag (label)");
		lang.put("Numbers", "Aantallen");
		lang.put("Numbers (label)", "Aantallen (label)");
		lang.put("Checkbox...", "Selectie vakje...");
		lang.put("Note...", "Notitie...");
		
		lang.put("Money amount...", "Bedrag...");

		lang.put("Numbers...", "Aantallen...");
		lang.put("Hours...", "Uren...");
		lang.put("Work orders", "Werkbonnen");

		lang.put("Work order list", "Werkbonnen overzicht");
		lang.put("Add work order", "Werkbon toevoegen");
		lang.put("Edit work order", "Bewerk werkbon");
		lang.put("Add form", "Formulier toevoegen");
		lang.put("Edit form", "Formulier bewerken");
		lang.put("Are you sure to delete this form?", "Weet je zeker dat je dit formulier wilt verwijderen?");
		lang.put("Leads / actions", "Leads / Acties");
		lang.put("Add feedback", "Lead / Actie Toevoegen");
		lang.put("Edit feedback", "Lead / Actie Bewerken");
		lang.put("feedbacktype.lead", "Lead");
		lang.put("feedbacktype.action", "Actie");
		lang.put("feedbacktype.reminder", "Reminder");
		lang.put("feedbacktype.note", "Note");
		// Java string concatenation turns a null reference into "null", so a key built from
		// "feedbacktype." and a null type becomes "feedbacktype.null" and resolves to "?".
		lang.put("feedbacktype.null", "?");
		lang.put("Action", "Actie");

		// Widget description keys end in a widget type name. Several hour, number and money widget
		// types, with or without label, share one short Dutch word each.
		lang.put("widgetType.description.WorkHour", "Uur");
		lang.put("widgetType.description.SFHourWidget", "Uur");
		lang.put("widgetType.description.SFHourLabelWidget", "Uur");
		lang.put("widgetType.description.SFNumberWidget", "Aantal");
		lang.put("widgetType.description.SFNumberLabelWidget", "Aantal");
		lang.put("widgetType.description.SFMoneyWidget", "Bedrag");
		lang.put("widgetType.description.SFMoneyLabelWidget", "Bedrag");
		lang.put("Generic settings", "Algemene instellingen");
		lang.put("Relation", "Relatie");
		lang.put("Relation name", "Relatie naam");
		lang.put("User", "Gebruiker");
		// The stored value starts with six tab characters, and t returns it exactly, tabs
		// included.
		lang.put("From to", "\t\t\t\t\t\tVan - Tot");
		lang.put("Duration", "Duur");
		lang.put("Start time", "Start tijd");
		lang.put("End time", "Eind tijd");
		lang.put("Add hour", "Uur toevoegen");
		lang.put("Edit hour", "Uur bewerken");
		lang.put("Default timing type", "Standaard Uur type");

		lang.put("Are you sure to delete this work order?", "Weet je zeker dat je deze werkbon wilt verwijderen?");
		lang.put("Work order deleted", "Werkbon verwijderd");

		lang.put("End time before start time", "Eindtijd ligt voor starttijd");
		lang.put("Add work hour", "Uur toevoegen");
		lang.put("Add lead / action", "Lead / actie toevoegen");
		lang.put("Reporting", "Rapportages");
		lang.put("Work report", "Werk rapportage");

		lang.put("Report status", "Rapport status");
		lang.put("No status selected", "Geen status gekozen");
		lang.put("reportStatus.open", "Open");
		lang.put("reportStatus.inprogress", "In behandeling");
		lang.put("reportStatus.cancelled", "Geannuleerd");
		lang.put("reportStatus.processed", "Verwerkt");


		lang.put("Mail link App", "Verstuur Link App");
		lang.put("Send mail", "Verstuur mail");
		lang.put("Send mail with link to sign on directly to the Report2base App", "Verstuur e-mail met link om direct aan te melden bij de Report2base App");
		lang.put("Mail sent", "Mail verstuurd");
	}

	
	
	
	
	/**
	 * Being synchronized lets only one thread create and fill the instance. A second thread that
	 * calls during the first call waits for the lock, so it receives the instance only after
	 * initNl has finished.
	 */
	public static synchronized LangUtil getInstance() {
		// A null instance is the only trigger for building, so later calls skip straight to the
		// return and reuse the same map.
		if (instance == null) {
			instance = new LangUtil();
			// Fills the map after the assignment but still inside the lock, so no caller of this
			// method can see the instance before the table is complete.
			instance.initNl();
		}
		// Every call returns the same instance, and therefore the same shared map.
		return instance;
	}
}
