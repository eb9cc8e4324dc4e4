/*
 * Spring Data repository for CompanyEntity, adding one query that lists a client's companies.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.concierge.CompanyEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ConciergeCompanyRepository extends JpaRepository<CompanyEntity, Long> {

    /**
     * Sorted by name so the list is alphabetical; an unknown client gives an empty list.
     */
    @Query("select c from CompanyEntity c where c.clientId = ?1 order by c.name")
    List<CompanyEntity> getClientCompanies(long clientId);
}
