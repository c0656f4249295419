/*
 * Holds a fixed catalogue of news sources as two static arrays of immutable records, grouped by
 * country, each record carrying an id, a display name, a feed URL, a logo URL and a site URL. The
 * arrays are filled once by the class's static initializer through the private constructor, and no
 * other code can call that constructor. FragmentOfFeedItems receives one entry through its
 * arguments Bundle, shows its name and logo, and fetches and parses its rssUrl on a background
 * thread.
 */
package app.news;

import java.io.Serializable;

/**
 * Immutable value holder for one news source. All fields are public final strings set once in the
 * private constructor, so instances can only come from the static arrays declared here. It
 * implements Serializable so that an entry can be placed into a fragment's arguments Bundle and
 * read back with getSerializable. Nothing here checks that the strings are well formed: the
 * GUATEMALA entries carry a placeholder rssUrl (no feed, so their web site opens instead). Any
 * consumer must therefore cope with a fetch or parse that fails.
 */
public final class FeedProvider implements Serializable {

    /**
     * MEXICO and GUATEMALA are declared in one comma-separated statement, so both share the public
     * static final FeedProvider[] declaration; the 39 MEXICO entries each have an http or https
     * rssUrl, while all 7 GUATEMALA entries share one identical rssUrl string. Each entry is a
     * positional call to the five-argument constructor, so the order id, name, rssUrl, logoUrl,
     * websiteUrl must be kept: two swapped string arguments still compile and only show up at run
     * time, for example as a logo that fails to load because it was given the feed address.
     */
    public static final FeedProvider[] MEXICO = {
            new FeedProvider(
                    "e1cffd45-690abe57-b9aa5020-78a1097e",
                    "El Universal | English",
                    "https://www.eluniversal.com.mx/seccion/1671/rss.xml",
                    "https://i1.feedspot.com/4406711.jpg?t=1512813170",
                    "https://www.eluniversal.com.mx/english"
            ),
            new FeedProvider(
                    "5fe6b681-7b212429-314a5a3b-7ac2b65f",
                    "EL DEBATE | Noticias de México RSS Feed",
                    "https://www.debate.com.mx/rss/feed.xml",
                    "https://i1.feedspot.com/4780303.jpg?t=1512847531",
                    "https://www.debate.com.mx/"
            ),
            new FeedProvider(
                    "3d16f82c-c2415fa0-b6a78a74-248bc572",
                    "Excelsior",
                    "https://www.excelsior.com.mx/rss.xml",
                    "https://i1.feedspot.com/4381919.jpg?t=1512811867",
                    "https://www.excelsior.com.mx/"
            ),
            new FeedProvider(
                    "3006ebfd-9356430e-e9b3c7dd-ed14e6ec",
                    "Reforma - Portada RSS Feed",
                    "https://www.reforma.com/rss/portada.xml",
                    "https://i1.feedspot.com/61509.jpg?t=1512813033",
                    "https://www.reforma.com/"
            ),
            new FeedProvider(
                    "5350efb6-727ed41d-0fdb1155-62745952",
                    "Vanguardia | Noticias de Saltillo, Coahuila, Mexico, Deportes y Clasificados",
                    "https://vanguardia.com.mx/rss.xml",
                    "https://i1.feedspot.com/4781449.jpg?t=1512813041",
                    "https://vanguardia.com.mx/"
            ),
            new FeedProvider(
                    "e6b17734-6e32206c-afaa1e40-226366a7",
                    "El Siglo de Torreón",
                    "https://www.elsiglodetorreon.com.mx/index.xml",
                    "https://i1.feedspot.com/4781900.jpg?t=1512813051",
                    "https://www.elsiglodetorreon.com.mx/"
            ),
            new FeedProvider(
                    "62878eca-591bdfab-be75d7ad-bf25094e",
                    "Mexico News Daily",
                    "https://mexiconewsdaily.com/feed/",
                    "https://i1.feedspot.com/4780313.jpg?t=1512813073",
                    "https://mexiconewsdaily.com/"
            ),
            new FeedProvider(
                    "260e5d92-f8431752-cfe12fb4-e6b960cf",
                    "Mexico Daily Review",
                    "http://mexicodailyreview.com.mx/feed/",
                    "https://i1.feedspot.com/4781089.jpg?t=1512710418",
                    "http://mexicodailyreview.com.mx/"
            ),
            new FeedProvider(
                    "4630b0d4-bc05b794-75dbda24-635829d8",
                    "La Razón de México",
                    "https://www.razon.com.mx/feed/",
                    "https://i1.feedspot.com/4785004.jpg?t=1512813088",
                    "https://www.razon.com.mx/"
            ),
            new FeedProvider(
                    "45aacc4a-9a0806d7-635f2906-8d9765d8",
                    "La Jornada RSS Feed",
                    "http://www.jornada.unam.mx/rss/edicion.xml?v=1",
                    "https://i1.feedspot.com/4781175.jpg?t=1512813123",
                    "http://www.jornada.unam.mx/ultimas"
            ),
            new FeedProvider(
                    "3457c8cc-106a50ce-894663f9-96d1cf25",
                    "Milenio: Últimas Noticias de México",
                    "https://www.milenio.com/rss10",
                    "https://i1.feedspot.com/4781037.jpg?t=1512813130",
                    "https://www.milenio.com/"
            ),
            new FeedProvider(
                    "3a4e00fc-6055fce7-bb02441a-48d458a2",
                    "Diario.mx: Últimas Noticias de Cd.",
                    "http://diario.mx/RSS/Local",
                    "https://i1.feedspot.com/4781994.jpg?t=1512812023",
                    "https://diario.mx/"
            ),
            new FeedProvider(
                    "1f7f21e7-67f4f98f-26bd806d-e9031c49",
                    "Proceso RSS Feed",
                    "https://www.proceso.com.mx/feed",
                    "https://i1.feedspot.com/61739.jpg?t=1512711712",
                    "https://www.proceso.com.mx/"
            ),
            new FeedProvider(
                    "e14439d2-511f3eb4-04c176c9-9f00ce6e",
                    "El Financiero",
                    "https://www.elfinanciero.com.mx/rss",
                    "https://i1.feedspot.com/4706788.jpg?t=1512548435",
                    "https://www.elfinanciero.com.mx/"
            ),
            new FeedProvider(
                    "8eeb81f8-468dcfe0-f3392785-e0187c85",
                    "SDPnoticias.com",
                    "https://feeds.sdpnoticias.com/portal/all",
                    "https://i1.feedspot.com/4781919.jpg?t=1512812048",
                    "https://www.sdpnoticias.com/"
            ),
            new FeedProvider(
                    "91b66406-e51d02d0-52f8ec7b-19271b6c",
                    "SinEmbargo MX RSS Feed",
                    "https://www.sinembargo.mx/feed",
                    "https://i1.feedspot.com/60402.jpg?t=1512812061",
                    "https://www.sinembargo.mx/"
            ),
            new FeedProvider(
                    "65b005d0-fc38172b-1497b89c-080cd8b0",
                    "Publimetro México",
                    "https://www.publimetro.com.mx/mx/rss/global.xml",
                    "https://i1.feedspot.com/4781165.jpg?t=1512812074",
                    "https://www.publimetro.com.mx/mx/"
            ),
            new FeedProvider(
                    "0d7c81d9-1a47080b-90038df4-7eb442b0",
                    "Eelnorte",
                    "https://www.elnorte.com/rss/portada.xml",
                    "https://i1.feedspot.com/759244.jpg?t=1512812199",
                    "https://www.elnorte.com/"
            ),
            new FeedProvider(
                    "7a2ca3ce-9f393bac-d0da99f9-147dc3b6",
                    "Grupo Fórmula Nacional",
                    "https://www.radioformula.com.mx/read/portadas/nacional.rss",
                    "https://i1.feedspot.com/2014428.jpg?t=1512812180",
                    "https://www.radioformula.com.mx/noticias/mexico/"
            ),
            new FeedProvider(
                    "50149d30-34b1344a-07672e02-9c986e8b",
                    "El Deforma",
                    "https://eldeforma.com/feed/",
                    "https://i1.feedspot.com/2611333.jpg?t=1512812143",
                    "https://eldeforma.com/"
            ),
            new FeedProvider(
                    "972751ce-96cd6c04-6bef3100-4d96446a",
                    "El Diario de Yucatán",
                    "https://www.yucatan.com.mx/feed",
                    "https://i1.feedspot.com/3503682.jpg?t=1512812501",
                    "https://www.yucatan.com.mx/"
            ),
            new FeedProvider(
                    "061c58b0-fa803f06-5c5bf7c7-a228cd17",
                    "El Informador",
                    "https://www.informador.mx/rss/mexico.xml",
                    "https://i1.feedspot.com/4781083.jpg?t=1512812592",
                    "https://www.informador.mx/seccion/mexico/"
            ),
            new FeedProvider(
                    "2345a4b4-511487fb-f41f55e7-f72fe754",
                    "24 Horas | El Diario sin Límites",
                    "http://www.24-horas.mx/feed/",
                    "https://i1.feedspot.com/3007972.jpg?t=1512812620",
                    "https://www.24-horas.mx/"
            ),
            new FeedProvider(
                    "8959e236-3abb38b7-3f6153a1-e74f2e27",
                    "El Imparcial | El Mejor Diario de Oaxaca",
                    "http://imparcialoaxaca.mx/feed/",
                    "https://i1.feedspot.com/4781367.jpg?t=1512812353",
                    "http://imparcialoaxaca.mx/"
            ),
            new FeedProvider(
                    "2dabc045-c1a08ead-e191f1b9-1ac61977",
                    "Mural RSS Feed",
                    "https://www.mural.com/rss/portada.xml",
                    "https://i1.feedspot.com/759280.jpg?t=1512812662",
                    "https://www.mural.com/"
            ),
            new FeedProvider(
                    "96507e7a-c82aa5ec-2856df44-dceaa06f",
                    "Diario Basta!",
                    "http://diariobasta.com/feed/",
                    "https://i1.feedspot.com/4784987.jpg?t=1512812679",
                    "http://diariobasta.com/"
            ),
            new FeedProvider(
                    "2fe0cc64-9f25cb34-2648e234-f21f4e2f",
                    "The Yucatan Times",
                    "https://www.theyucatantimes.com/feed/",
                    "https://i1.feedspot.com/303242.jpg?t=1512715165",
                    "https://www.theyucatantimes.com/"
            ),
            new FeedProvider(
                    "a58ed569-2d393207-88d0528f-3b7f6add",
                    "Presencia.MX - El Diario Digital de Veracruz",
                    "https://www.presencia.mx/rss/ultimas_noticias.aspx",
                    "https://i1.feedspot.com/4784928.jpg?t=1512897289",
                    "https://www.presencia.mx/default.aspx"
            ),
            new FeedProvider(
                    "2bcd34cf-477a158e-1c59b101-fc6da7e5",
                    "Tu Periódico Quequi",
                    "https://www.quequi.com.mx/feed/",
                    "https://i1.feedspot.com/4784911.jpg?t=1512812947",
                    "https://www.quequi.com.mx/"
            ),
            new FeedProvider(
                    "b0f42bf8-195c4092-9aa82065-9cb632f1",
                    "Diario Plaza Juárez",
                    "http://www.plazajuarez.mx/index.php/show?format=feed",
                    "https://i1.feedspot.com/4782269.jpg?t=1512812920",
                    "http://www.plazajuarez.mx/index.php"
            ),
            new FeedProvider(
                    "4b9c91fa-8fc80a0d-6ad7a5d4-d55a8666",
                    "8 Columnas",
                    "http://8columnas.com.mx/feed/",
                    "https://i1.feedspot.com/4784886.jpg?t=1512812878",
                    "http://8columnas.com.mx/"
            ),
            new FeedProvider(
                    "353c7dd1-0ab57061-43aa5098-7d1da432",
                    "Expreso Chiapas",
                    "http://expresochiapas.com/noticias/feed/",
                    "https://i1.feedspot.com/4784897.jpg?t=1512812843",
                    "http://expresochiapas.com/noticias/"
            ),
            new FeedProvider(
                    "8cc6625b-a1f6c154-5402a9e7-726fac47",
                    "Capital Querétaro",
                    "http://www.capitalqueretaro.com.mx/category/nacional/feed/",
                    "https://i1.feedspot.com/4782258.jpg?t=1512812821",
                    "http://www.capitalqueretaro.com.mx/category/nacional/"
            ),
            new FeedProvider(
                    "ba4717d5-147481f1-deadebe2-3b54f5b9",
                    "Solmexiconews.com",
                    "https://www.solmexiconews.com/feed/",
                    "https://i1.feedspot.com/4781220.jpg?t=1512812810",
                    "https://www.solmexiconews.com/"
            ),
            new FeedProvider(
                    "9901a48d-6f480d0f-fd655673-7ceea99d",
                    "Grupo Metrópoli",
                    "http://grupometropoli.net/feed",
                    "https://i1.feedspot.com/4782239.jpg?t=1512796740",
                    "https://grupometropoli.net/"
            ),
            new FeedProvider(
                    "7fe2adc6-d0bf32e1-fb248b3e-82c8b0d3",
                    "Novedades de Campeche",
                    "https://www.novedadescampeche.com.mx/feed",
                    "https://i1.feedspot.com/4784923.jpg?t=1512812477",
                    "https://www.novedadescampeche.com.mx/"
            ),
            new FeedProvider(
                    "131a3479-5408ba59-4d22e569-7b36bec4",
                    "NAI Mexico",
                    "http://naimexico.com/feed/",
                    "https://i1.feedspot.com/4781837.jpg?t=1512796763",
                    "http://naimexico.com/news/"
            ),
            new FeedProvider(
                    "ace43f8f-c9c48f32-3712dc17-2d85edaf",
                    "Adelante en la noticia",
                    "https://adelanteenlanoticia.com/feed",
                    "https://i1.feedspot.com/4784904.jpg?t=1512812438",
                    "https://adelanteenlanoticia.com/"
            ),
            new FeedProvider(
                    "90321c80-e56da79f-701aca42-a28393f5",
                    "Mexbiztest",
                    "http://mexbiznews.com/feed/",
                    "https://i1.feedspot.com/4781235.jpg?t=1512812466",
                    "http://mexbiznews.com/"
            ),
    },
            GUATEMALA = {
            new FeedProvider(
                    "012a3f80-97e6abca-cd8ff6e0-2337f98e",
                    "Prensalibre",
                    "rssUrl://",
                    "https://www.prensalibre.com/wp-content/uploads/2019/01/prensa-libre.png",
                    "https://www.prensalibre.com/"
            ),
            new FeedProvider(
                    "f85cacff-e26b16b8-e203002e-13965862",
                    "La Hora",
                    "rssUrl://",
                    "https://s3.amazonaws.com/lahora.prod/file/2020/01/10160121/La-hora-logo-300x54.png",
                    "https://lahora.gt/"
            ),
            new FeedProvider(
                    "14c7c690-69c534b4-4f1f4e0e-0c8ede5c",
                    "Al d\u00eda",
                    "rssUrl://",
                    "https://i0.wp.com/aldia.com.gt/wp-content/uploads/2019/06/LogoAD-AMARILLO.png?fit=1350%2C420&ssl=1",
                    "https://www.s21.com.gt"
            ),
            new FeedProvider(
                    "0ba91477-d88d2adc-13ab67af-454ad013",
                    "Diario de Centro America",
                    "rssUrl://",
                    "https://dca.gob.gt/noticias-guatemala-diario-centro-america/wp-content/uploads/2018/12/Portal-Electronico-Logo-Blanco-2.png",
                    "https://www.dca.gob.gt"
            ),
            new FeedProvider(
                    "2bc4f8e5-29d2af9b-c63e8ade-3bddd7ba",
                    "Nuestro Diario",
                    "rssUrl://",
                    "http://www.nuestrodiario.com/img/logo.png",
                    "http://www.nuestrodiario.com/"
            ),
            new FeedProvider(
                    "c299b847-4bf3193d-c25cc6c8-382e860f",
                    "Publinews",
                    "rssUrl://",
                    "https://rm.metrolatam.com/2020/04/03/guatemala-city/mini_1-b75f2e5d2750b4252b04f5e03f5282ba.jpg",
                    "https://www.publinews.gt/gt/"
            ),
            new FeedProvider(
                    "3c041b18-1f140da7-eea17c11-4d8a2a2d",
                    "Soy 502",
                    "rssUrl://",
                    "https://www.soy502.com/sites/default/files/impreso/2020/Apr/1586325600.jpg",
                    "https://www.soy502.com"
            ),
    };

    /**
     * Fixing the stream version here, instead of letting Java compute one from the class shape,
     * means an edit such as adding a field does not by itself make earlier serialized entries
     * unreadable: the new field simply reads back as null. A field whose type changes incompatibly
     * still makes reading old data fail.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Identifier of the source; none of the shown code reads it, and the class does not override
     * equals or hashCode, so two entries with the same id are still distinct objects, and an entry
     * read back from serialized form is a new object that is not equal to the array entry it came
     * from.
     */
    public final String id;
    /**
     * Display title; FragmentOfFeedItems puts it unchanged into its header TextView, so it may
     * hold any characters, including non-ASCII letters written either directly or as a Java
     * Unicode escape.
     */
    public final String name;
    /**
     * Address that FragmentOfFeedItems passes through RadioWebService.toLocalUrl and then fetches
     * with Jsoup, handing the document to javaxt's Parser. A value that is not a reachable feed
     * address, such as the GUATEMALA placeholder, ends in that loader's catch block and an error
     * message on screen rather than a crash.
     */
    public final String rssUrl;
    /**
     * Image address that FragmentOfFeedItems also routes through RadioWebService.toLocalUrl before
     * parsing it into a Uri for the Fresco SimpleDraweeView; query strings in these addresses are
     * kept as part of the URL.
     */
    public final String logoUrl;
    /**
     * Site address, independent of rssUrl: the two can differ in path and even scheme, as with the
     * Diario.mx entry whose feed address is http and whose site address is https; no shown code
     * reads this field.
     */
    public final String websiteUrl;


    /**
     * Private, so the only callers are the array initializers above; it takes the five strings
     * positionally and stores them unchanged, with no null, format or uniqueness checks.
     */
    private FeedProvider(final String id, final String name, final String rssUrl, final String logoUrl,
                        final String websiteUrl){
        // Every final field must be assigned exactly once on each path through the constructor,
        // which the compiler enforces; a field added to the class therefore needs its own
        // assignment here or the class will not compile.
        this.id = id;
        this.name = name;
        this.rssUrl = rssUrl;
        this.logoUrl = logoUrl;
        this.websiteUrl = websiteUrl;
    }
}
