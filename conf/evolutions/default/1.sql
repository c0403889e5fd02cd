-- !Ups
create table qualitometres (
    codequalitometre integer primary key,
    nom text,
    typestation text,
    datecreation timestamp,
    datefermeture timestamp,
    codecommune text,
    adresse text,
    x double precision,
    y double precision,
    typeprojection integer,
    commentaires text,
    finalite text
);

create table qualitometres_points (
    codequalitometre integer,
    codepoint integer,
    identifiant text,
    code text,
    nom text,
    datedebut timestamp,
    datefin timestamp,
    x double precision,
    y double precision,
    typeprojection integer,
    commentaires text,
    xamont double precision,
    yamont double precision,
    xaval double precision,
    yaval double precision,
    codesupportdefaut real,
    profdebut double precision,
    proffin double precision
);

create table reseaux (
    codereseau integer primary key,
    libelle text,
    codesandre text
);

create table lien_qualito_reseaux (
    codequalitometre integer,
    codereseau integer,
    datedebut timestamp,
    datefin timestamp
);

create table qualitometres_points_operations (
    codequalitometre integer,
    codeoperation integer,
    codepoint integer,
    datedebut timestamp,
    statut integer,
    qualification integer,
    supportbiologique double precision,
    codepreleveur double precision,
    codeproducteur double precision
);

create table qualitometres_points_operations_reseaux (
    codequalitometre integer,
    codeoperation integer,
    codesandrereseau text
);

create table prelevements (
    codequalitometre integer,
    codeoperation integer,
    numprelevement integer,
    codesupportprincipal text,
    codeproducteurprincipal text,
    numlaboprincipal text,
    referencelaboprincipal text
);

create table prelevements_echantillons (
    codequalitometre integer,
    numprelevement integer,
    referencelabo text,
    reference text
);

create table chroniques_analyses (
    codequalitometre integer not null,
    numanalyse integer not null,
    numprelevement integer not null,
    codeoperation integer,
    dateanalyse timestamp,
    codeparametre text,
    codeunite text,
    resultat double precision,
    coderemarque text,
    codelieu text,
    limitequantification double precision,
    limitedetection double precision,
    seuilsaturation double precision,
    codequalification text,
    statutmesure text,
    codefraction text,
    codelabo text,
    jobexecutionid double precision,
    datecreation timestamp,
    datemaj timestamp,
    loginmaj text,
    numechantillon double precision
);

create table analyses_parametres (
    code text primary key,
    nature text,
    type text
);

-- !Downs
drop table analyses_parametres, chroniques_analyses, prelevements_echantillons, prelevements,
    qualitometres_points_operations_reseaux, qualitometres_points_operations, lien_qualito_reseaux,
    reseaux, qualitometres_points, qualitometres;
