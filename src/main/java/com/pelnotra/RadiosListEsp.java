/*
 * Holds a fixed catalogue of radio stations and hands it out as an array. Each entry is built from
 * four strings: a display name, a stream address, an Android drawable resource id written as
 * decimal text, and a fourth address string that is left empty for some entries. The array is
 * built whenever an instance is constructed. returnRadioList gives back that same array, so
 * callers read the stations by position, in exactly the order written here.
 */
package com.pelnotra;

/**
 * There is no explicit constructor, so the default no-argument one runs the field initializer
 * below; every new RadiosListEsp therefore allocates its own fresh array of 99 RadioStation
 * objects. RadiosListIta and RadiosListUk have the same field and method shape but share no
 * declared supertype with this class, so code that picks between them has to name each class
 * itself. Adding or removing stations means editing the literal below and rebuilding, because
 * nothing here loads entries from outside.
 */
public class RadiosListEsp {
    
    /**
     * The field is package-private and not final, so any class in com.pelnotra can reassign it or
     * overwrite slots. Each R.drawable reference is a compile-time resource constant, so a removed
     * or renamed image breaks the build rather than failing at run time. Integer.toString stores
     * that int as text: an id of 2130837504 would become the string "2130837504", and turning it
     * back into a usable id takes parsing. Several entries share one drawable, so the icon does
     * not tell entries apart. Stream addresses mix direct streams with .m3u and .pls playlist
     * addresses, so whatever plays them receives both kinds.
     */
    RadioStation []radios = new RadioStation[]{
    new RadioStation("40 Principales","http://194.169.201.177:8085/live3.mp3",Integer.toString(R.drawable.esp_40principales),""),            
    new RadioStation("Aragón Radio","http://radio.radioaragon.stream.flumotion.com/radioaragon/radiomp3_128.mp3.m3u",Integer.toString(R.drawable.esp_aragonradio),""),
    new RadioStation("Aragón Radio2.com","http://195.10.10.208/radioaragon2/livemp3128.mp3",Integer.toString(R.drawable.esp_aragonradio2),""),            
    new RadioStation("Cadena COPE - Albacete","http://albacete-cope.copelocal.stream.flumotion.com/copelocal/albacete-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Alicante","http://alicante-cope.copelocal.stream.flumotion.com/copelocal/alicante-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Almería","http://almeria-cope.copelocal.stream.flumotion.com/copelocal/almeria-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Ávila","http://avila-cope.copelocal.stream.flumotion.com/copelocal/avila-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Badajoz","http://badajoz-cope.copelocal.stream.flumotion.com/copelocal/badajoz-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Barcelona","http://barcelona-cope.copelocal.stream.flumotion.com/copelocal/barcelona-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Bilbao","http://bilbao-cope.copelocal.stream.flumotion.com/copelocal/bilbao-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Burgos","http://burgos-cope.copelocal.stream.flumotion.com/copelocal/burgos-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Cáceres","http://caceres-cope.copelocal.stream.flumotion.com/copelocal/caceres-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Cádiz","http://cadiz-cope.copelocal.stream.flumotion.com/copelocal/cadiz-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Cantabria","http://cantabria-cope.copelocal.stream.flumotion.com/copelocal/cantabria-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Cartagena","http://cartagena-cope.copelocal.stream.flumotion.com/copelocal/cartagena-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Castellón","http://castellon-cope.copelocal.stream.flumotion.com/copelocal/castellon-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Córdoba","http://cordoba-cope.copelocal.stream.flumotion.com/copelocal/cordoba-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Girona","http://girona-cope.copelocal.stream.flumotion.com/copelocal/girona-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Guadalajara","http://guadalajara-cope.copelocal.stream.flumotion.com/copelocal/guadalajara-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Huesca","http://huesca-cope.copelocal.stream.flumotion.com/copelocal/huesca-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Jerez","http://jerez-cope.copelocal.stream.flumotion.com/copelocal/jerez-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Las Palmas","http://laspalmas-cope.copelocal.stream.flumotion.com/copelocal/laspalmas-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - León","http://leon-cope.copelocal.stream.flumotion.com/copelocal/leon-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Logroño","http://logrono-cope.copelocal.stream.flumotion.com/copelocal/logrono-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Madrid","http://madrid-cope.copelocal.stream.flumotion.com/copelocal/madrid-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Mérida","http://merida-cope.copelocal.stream.flumotion.com/copelocal/merida-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Miranda de Ebro","http://miranda-cope.copelocal.stream.flumotion.com/copelocal/miranda-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Murcia","http://murcia-cope.copelocal.stream.flumotion.com/copelocal/murcia-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Ourense","http://ourense-cope.copelocal.stream.flumotion.com/copelocal/ourense-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Oviedo","http://oviedo-cope.copelocal.stream.flumotion.com/copelocal/oviedo-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Pamplona","http://pamplona-cope.copelocal.stream.flumotion.com/copelocal/pamplona-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Sevilla","http://sevilla-cope.copelocal.stream.flumotion.com/copelocal/sevilla-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Tarragona","http://tarragona-cope.copelocal.stream.flumotion.com/copelocal/tarragona-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Teruel","http://teruel-cope.copelocal.stream.flumotion.com/copelocal/teruel-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Toledo","http://toledo-cope.copelocal.stream.flumotion.com/copelocal/toledo-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Valencia","http://valencia-cope.copelocal.stream.flumotion.com/copelocal/valencia-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Vinaros","http://vinaros-cope.copelocal.stream.flumotion.com/copelocal/vinaros-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Vitoria","http://vitoria-cope.copelocal.stream.flumotion.com/copelocal/vitoria-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena COPE - Zaragoza","http://zaragoza-cope.copelocal.stream.flumotion.com/copelocal/zaragoza-cope.mp3.m3u",Integer.toString(R.drawable.esp_cope),"http://cope.es/"),
    new RadioStation("Cadena Dial","http://194.169.201.177:8085/liveDial.mp3",Integer.toString(R.drawable.es_cadenadial),"http://www.cadenadial.com/"),
    new RadioStation("Cadena Elite - Camp De Morvedre","http://www.elitecomunicacion.net/panel/tunein.php/elitevalencia/playlist.pls",Integer.toString(R.drawable.es_cadenaelite),"http://www.cadenaelite.com/"),
    new RadioStation("Cadena Elite - Granada","http://www.elitecomunicacion.net/panel/tunein.php/elitegranada/playlist.pls",Integer.toString(R.drawable.es_cadenaelite),"http://www.cadenaelite.com/"),
    new RadioStation("Cadena Elite - Málaga","http://www.elitecomunicacion.net/panel/tunein.php/elitemalaga/playlist.pls",Integer.toString(R.drawable.es_cadenaelite),"http://www.cadenaelite.com/"),
    new RadioStation("Cadena Elite - Sierra Nevada","http://www.elitecomunicacion.net/panel/tunein.php/elitehuetor/playlist.pls",Integer.toString(R.drawable.es_cadenaelite),"http://www.cadenaelite.com/"),
    new RadioStation("Cadena SER - Aranda de Duero","http://94.75.206.136/tunein.php/radioaranda/playlist.pls",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Badajoz","http://194.169.201.177:8085/stream/prisacom_Badajoz",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Barcelona","http://194.169.201.177:8085/stream/prisacom_Barcelona",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Bilbao","http://194.169.201.177:8085/stream/prisacom_Bilbao",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Ceuta","http://194.169.201.177:8085/stream/prisacom_Ceuta",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Las Palmas de Gran Canaria","http://194.169.201.177:8085/laspalmas",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Madrid","http://194.169.201.177:8085/liveser.mp3",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Mallorca","http://194.169.201.177:8085/stream/prisacom_Mallorca",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Melilla","http://194.169.201.177:8085/stream/prisacom_Melilla",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Murcia","http://194.169.201.177:8085/stream/prisacom_Murcia",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Pamplona","http://194.169.201.177:8085/stream/prisacom_Pamplona",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Santander","http://194.169.201.177:8085/stream/prisacom_Santander",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Santiago de Compostela","http://194.169.201.177:8085/stream/prisacom_Santiago",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Sevilla","http://194.169.201.177:8085/stream/prisacom_Sevilla",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Tenerife","http://194.169.201.177:8085/stream/prisacom_Tenerife",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Toledo","http://194.169.201.177:8085/stream/prisacom_Toledo",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Valencia","http://194.169.201.177:8085/stream/prisacom_Valencia",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Valladolid","http://194.169.201.177:8085/stream/prisacom_Valladolid",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Cadena SER - Zaragoza","http://194.169.201.177:8085/stream/prisacom_Zaragoza",Integer.toString(R.drawable.esp_ser),"http://www.cadenaser.com/"),
    new RadioStation("Catalunya Informació","http://directe-http.emissio.catradio.cat:8000/catradio.cat/cat_informacio",Integer.toString(R.drawable.esp_catalunyainformacio),"http://www.catradio.cat/"),
    new RadioStation("Catalunya Clàssica","http://directe-http.emissio.catradio.cat:8000/catradio.cat/cat_classica",Integer.toString(R.drawable.es_catalunyamusica),"http://www.catradio.cat/"),            
    new RadioStation("Catalunya Música","http://directe-http.emissio.catradio.cat:8000/catradio.cat/cat_musica",Integer.toString(R.drawable.es_catalunyamusica),"http://www.catradio.cat/"),
    new RadioStation("Catalunya Ràdio","http://directe-http.emissio.catradio.cat:8000/catradio.cat/cat_radio",Integer.toString(R.drawable.esp_catalunyaradio),"http://www.catradio.cat/"),
    new RadioStation("Europa FM - Gipuzkoa","http://stream.europafmgipuzkoa.com",Integer.toString(R.drawable.es_europafm),"http://www.europafm.com/"),
    new RadioStation("Flaix FM","http://195.10.10.213:80/flaix/FLAIXfm.mp3",Integer.toString(R.drawable.esp_flaix),""),
    new RadioStation("Flaixbac","http://195.10.10.220:80/flaix/flaixbacnopub.mp3",Integer.toString(R.drawable.esp_flaixbac),""),
    new RadioStation("iCat FM","http://directe-http.emissio.catradio.cat:8000/catradio.cat/icat_fm",Integer.toString(R.drawable.esp_icatfm),"http://www.catradio.cat/"),
    new RadioStation("iCat Jazz","http://directe-http.emissio.catradio.cat:8000/catradio.cat/icat_jazz",Integer.toString(R.drawable.esp_icatfm),"http://www.catradio.cat/"),
    new RadioStation("M80 Radio","http://194.169.201.177:8085/liveM80.mp3",Integer.toString(R.drawable.esp_m80),""),
    new RadioStation("Máxima FM","http://194.169.201.177:8085/liveMaxima.mp3",Integer.toString(R.drawable.esp_maximafm),""),
    new RadioStation("mediterRadio","http://directe-http.emissio.catradio.cat:8000/catradio.cat/mediterradio",Integer.toString(R.drawable.esp_icatfm),"http://www.catradio.cat/"),
    new RadioStation("musiCatles","http://directe-http.emissio.catradio.cat:8000/catradio.cat/music_atles",Integer.toString(R.drawable.esp_icatfm),"http://www.catradio.cat/"),
    new RadioStation("Ondacero - Calatayud","http://91.121.147.57:8030/listen.pls",Integer.toString(R.drawable.es_ondacero),"www.ondacero.es"),            
    new RadioStation("Ondacero - Madrid","http://79.153.177.249:8000/listen.pls",Integer.toString(R.drawable.es_ondacero),"www.ondacero.es"),            
    new RadioStation("Punto Radio - Madrid","http://streaming.puntoradio.com/",Integer.toString(R.drawable.esp_puntoradio),""),            
    new RadioStation("Radio Betis","http://87.106.252.138:8002/stream",Integer.toString(R.drawable.es_radiobetis),"http://www.realbetisbalompie.es/radio.html"),
    new RadioStation("Radio Castilla-La-Mancha","http://podcast.rtvcm.es:8000/stream",Integer.toString(R.drawable.esp_rcm),""),
    new RadioStation("Radio Intereconomía - Granada","http://elitecomunicacion.net:8502/intereconomiagranada",Integer.toString(R.drawable.esp_intereconomia),"http://www.intereconomia.com/"),
    new RadioStation("Radio Marca - Barcelona","http://mobile.marcabcn.streaming-pro.com:8004",Integer.toString(R.drawable.esp_radiomarca),"http://www.marca.com/"),
    new RadioStation("Radio Marca - Tenerife","http://74.52.37.26:7120",Integer.toString(R.drawable.esp_radiomarca),"http://www.marca.com/"),
    new RadioStation("Radio Marca - Toledo","http://radiomarca.to.streaming-pro.com:8044",Integer.toString(R.drawable.esp_radiomarca),"http://www.marca.com/"), 
    new RadioStation("Radio Marca - Valladolid","http://server40.streaming-pro.com:7018/MARCA-VA",Integer.toString(R.drawable.esp_radiomarca),"http://www.marca.com/"),
    new RadioStation("Radio Oro - Marbella","http://www.radiooro.es/oromarbella.pls",Integer.toString(R.drawable.es_radiooro),"http://www.radiooro.es/"),
    new RadioStation("Radio Oro - Málaga","http://www.radiooro.es/oromalaga.pls",Integer.toString(R.drawable.es_radiooro),"http://www.radiooro.es/"),
    new RadioStation("Radio Vallekas","http://www.radiovallekas.org/emision.m3u",Integer.toString(R.drawable.es_radiovallekas),""),
    new RadioStation("RNE Radio 1","http://radio1.rtve.stream.flumotion.com/rtve/radio1.mp3.m3u",Integer.toString(R.drawable.esp_rne1),""),            
    new RadioStation("RNE Radio Clásica","http://radioclasica.rtve.stream.flumotion.com/rtve/radioclasica.mp3.m3u",Integer.toString(R.drawable.esp_rneclas),""),
    new RadioStation("RNE Radio 3","http://radio3.rtve.stream.flumotion.com/rtve/radio3.mp3.m3u",Integer.toString(R.drawable.esp_rne3),""),
    new RadioStation("RNE Ràdio 4","http://radio4.rtve.stream.flumotion.com/rtve/radio4.mp3.m3u",Integer.toString(R.drawable.esp_rne4),""),
    new RadioStation("RNE Radio 5","http://radio5.rtve.stream.flumotion.com/rtve/radio5.mp3.m3u",Integer.toString(R.drawable.esp_rne5),""),
    new RadioStation("RNE REE","http://radioexterior.rtve.stream.flumotion.com/rtve/radioexterior.mp3.m3u",Integer.toString(R.drawable.esp_rneree),""),
    new RadioStation("Rock & Gol","http://cope.stream.flumotion.com/cope/rockandgol.mp3.m3u",Integer.toString(R.drawable.esp_rockandgol),""),
    new RadioStation("SFC Radio","http://87.106.241.82:8105/stream",Integer.toString(R.drawable.es_sfcradio),"http://www.sevillafc.es/_www/medios.php?op=rad"),
    new RadioStation("totCat","http://directe-http.emissio.catradio.cat:8000/catradio.cat/tot_cat",Integer.toString(R.drawable.esp_icatfm),"http://www.catradio.cat/"), 
    new RadioStation("Xahrazad","http://directe-http.emissio.catradio.cat:8000/catradio.cat/xahrazad",Integer.toString(R.drawable.esp_icatfm),"http://www.catradio.cat/")    

    };

    /**
     * Returns the array built at construction, never null and never empty for this class. Valid
     * indexes run from 0 to 98, and index 0 is the first entry written above. Because no copy is
     * made, callers holding the result share it with this instance and with every later call on
     * it.
     */
    public RadioStation[] returnRadioList() {
        // A caller that sorts the returned array or writes into one of its slots changes what this
        // instance hands out from then on. A separately constructed RadiosListEsp still starts
        // from the original order.
        return radios;
    }


}
