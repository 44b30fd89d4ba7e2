/*
 * Checks the scheduling of the check on the device's last administration connection, using an
 * adjustable clock. A check is due at once. A successful read pushes the next one six hours out,
 * and a failed read makes it due again after one hour while the date already read is kept.
 */
package com.evveno.fasofec.connecteur.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evveno.fasofec.connecteur.HorlogeReglable;
import com.evveno.fasofec.connecteur.mcf.CategorieErreur;
import com.evveno.fasofec.connecteur.mcf.ErreurMcf;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ControleConnexionAdministrationTest {

    @Test
    void calendrierDuControle() {
        var horloge = new HorlogeReglable();
        var controle = new ControleConnexionAdministration(horloge);
        controle.regler(6 * 3600);
        assertTrue(controle.du());

        controle.controler(() -> Optional.of(LocalDateTime.of(2026, 11, 30, 9, 15, 0)));
        assertEquals("2026-11-30T09:15:00", controle.derniere().derniereConnexion());
        assertFalse(controle.du());
        // Six hours less one second is not enough. The extra second on the next step makes it due,
        // so the six-hour mark itself counts as due.
        horloge.avancer(Duration.ofHours(6).minusSeconds(1));
        assertFalse(controle.du());
        horloge.avancer(Duration.ofSeconds(1));
        assertTrue(controle.du());

        // Après un échec, nouvel essai au bout d'une heure ; la dernière date lue reste.
        controle.controler(() -> {
            throw new ErreurMcf(CategorieErreur.DELAI_DEPASSE, "pas de réponse");
        });
        // The failure's category is kept as the name of the enum constant.
        assertEquals("DELAI_DEPASSE", controle.derniere().categorieErreur());
        assertEquals("2026-11-30T09:15:00", controle.derniere().derniereConnexion());
        horloge.avancer(Duration.ofMinutes(59));
        assertFalse(controle.du());
        horloge.avancer(Duration.ofMinutes(1));
        assertTrue(controle.du());
    }
}
