/*
 * Wraps a single CompanyContent value, set once at construction and returned unchanged.
 */
package us.calnerio.model;

public class Company {

    private final CompanyContent companyContent;

    public Company(final CompanyContent companyContent) {
        this.companyContent = companyContent;
    }

    public CompanyContent getCompanyContent() {
        return companyContent;
    }

}
